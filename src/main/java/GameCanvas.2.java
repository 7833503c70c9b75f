import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends BaseCanvas implements Runnable {
    // fields
    public static SmsStage gameState;
    public int timerTicks;
    boolean timerRunning;
    int[] anchorXs = {124, 105, 86, 126, 110};
    int[] anchorYs = {62, 82, 109, 98, 128};
    static final String BATTLE_LOST_TEXT = "战斗失败";
    static byte screenState;
    public static int frameDelay;
    public static Background currentBackground;
    public static Background fontBackground;
    static Image overlayImage;
    Image bufferImage;
    Image introImage;
    Image frameImage;
    int frameCount;
    static ResourceLoader mainPack;
    static ResourceLoader scriptPack;
    static byte cacheCount;
    /**
     * Must stay declared above cacheKeys and cacheImages: static initializers run in textual
     * order, and moved below them it would still be 0 when they are sized.
     */
    static byte cacheCapacity = 12;
    static String[] cacheKeys = new String[GameCanvas.cacheCapacity];
    static Image[][] cacheImages = new Image[GameCanvas.cacheCapacity][1];
    static int stageIndex = 0;
    static final byte CELL_SIZE = 12;
    static final byte ROW_HEIGHT = 22;
    byte nextState;
    boolean running = true;
    int tempValue;
    static Actor player;
    static Vector actors = new Vector();
    static Vector followers = new Vector();
    public static int cameraX;
    public static int cameraY;
    String eventName;
    static boolean loading;
    boolean dialogOpen;
    int selectedIndex;
    int tick;
    boolean visibleFlag;
    String mapName;
    String messageText = new String(" ");
    boolean saved;
    int savedCameraX;
    int savedCameraY;
    int savedX;
    int savedY;
    int savedDestX;
    int savedDestY;
    byte savedDirection;
    boolean scriptedMove;
    int money;
    static byte[][] skillSlots = new byte[3][5];
    int[][] trail = new int[16][3];
    static byte[] itemSlots;
    static int[] itemCounts;
    int[] exp = new int[3];
    int[] nextExp = new int[3];
    int[] level = new int[3];
    static int[] hp = new int[3];
    static int[] maxHp = new int[3];
    static int[] mp = new int[3];
    static int[] maxMp = new int[3];
    static int[] attack = new int[3];
    static int[] defense = new int[3];
    int[] speed = new int[3];
    int[] luck = new int[3];
    Menu battleMenu;
    Menu tipMenu;
    Menu loadingMenu;
    Menu subMenu;
    Menu resultMenu;
    int blinkCounter;
    int delayDuration;
    int delayElapsed;
    boolean delaying;
    int moveDirection;
    int moveStep;
    int moveSteps;
    int moveActorId;
    int scrollRemainingX;
    int scrollRemainingY;
    int scrollSpeed;
    private static int eventIndex;
    private static Vector pendingCommands;
    public static int commandCount = 60;
    public static int inputMode;
    public int[] values;
    public final int[] primaryTable;
    public final int[] secondaryTable;
    public int unitCount;
    public Vector sprites;
    public boolean battleEnded;
    public int endCountdown;
    public boolean victory;
    public String[] rewardLines;
    public String[] levelUpLines;
    public byte[][] equipSlots;
    public byte[] specialSlots;
    public boolean inputLocked;
    public boolean introActive;
    public String[] introLines;
    public int[] introTimes;
    public int introIndex;
    public int[] puzzlePieces;
    public int[][] puzzleState;
    public boolean puzzleActive;
    public boolean puzzleSolved;
    public int countdownActorId;
    public int countdown;
    public boolean countdownActive;
    public String nextScript;
    public static final int MAX_LINES = 7;
    public int[] waveFrames;
    public int[] waveTargets;
    public int[] waveStates;
    public int waveFrame;
    public int waveCount;
    public int waveActive;
    public boolean waveRunning;
    public Image screenBuffer;
    public int introScrollX;
    public int introScrollY;
    public int commandIndex;
    public static byte[] saveFlags = new byte[2];
    public int fadeLevel;
    public boolean waveFinished;
    public boolean eventRunning;
    public String pendingScript;
    public boolean[] switches;
    public boolean lockAfterMove;
    public boolean hasSavedPosition;
    public boolean keepBackground;
    public byte chapter;
    public static boolean skipIntro;

    public void resetGame(boolean continueGame) {
        // loading stays true for the whole reset. Setting screenState to -1 keeps the run loop in
        // its gameplay branch meanwhile.
        loading = true;
        screenState = -1;
        frameImage = null;
        bufferImage = null;
        overlayImage = null;
        subMenu = null;
        System.gc();
        if (continueGame) {
            loadGame(continueGame);
        } else {
            pendingCommands = new Vector();
            tick = 0;
            screenBuffer = Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            loadScript(scriptPack, "/main.s");
            setState(3);
            screenState = 10;
        }
        loading = false;
    }

    public void run() {
        while (true) {
            long startTime = System.currentTimeMillis();
            if (this.running) {
                // States -1 to 99 are gameplay and run the script and world update. States 100 and
                // above are loading screens handled in the else branch.
                if (screenState >= -1 && screenState < 100) {
                    ++this.frameCount;
                    this.runNextLine();
                    ++this.tick;
                    if (this.timerRunning) {
                        ++this.timerTicks;
                    }

                    switch (screenState) {
                        case 10:
                            // intro captions appear at their scheduled ticks
                            if (this.tick > 0 && this.introIndex < this.introLines.length && !skipIntro) {
                                if (this.tick == this.introTimes[this.introIndex]) {
                                    this.showCaption(this.introLines[this.introIndex], mainPack);
                                    ++this.introIndex;
                                    this.introScrollX = 0;
                                    this.introScrollY = 0;
                                }
                                break;
                            }
                            // The intro ends after the last scheduled time has passed with all
                            // captions shown, or at once when skipIntro is set. skipIntro is reset
                            // so later intros play.
                            if (this.tick > this.introTimes[this.introLines.length - 1] && this.introIndex >= this.introLines.length || skipIntro) {
                                skipIntro = false;
                                this.introIndex = 0;
                                this.introScrollX = 0;
                                this.introScrollY = 0;
                                this.introImage = null;
                                this.screenBuffer = null;
                                this.introActive = false;
                                System.gc();
                                this.loadGame(false);
                            }
                            break;
                        case 11: {
                            Actor actor;
                            if (this.scriptedMove) {
                                // Post-increment means moveSteps + 1 movement frames: with
                                // moveSteps 3, steps 0, 1, 2 and 3 all move.
                                if (this.moveStep++ <= this.moveSteps) {
                                    if (this.moveActorId == 0) {
                                        this.advanceTurn(this.moveDirection);
                                    } else {
                                        actor = this.getEntity(this.moveActorId);
                                        actor.setFacing(this.moveDirection);

                                        for (int step = 0; step < actor.moves.length; ++step) {
                                            actor.setFacing(actor.moves[step]);
                                            if (this.canMove(actor)) {
                                                actor.moving = true;
                                                this.moveByDirection(actor, actor.direction);
                                                actor.moving = false;
                                            }
                                        }

                                        actor.endMove(this.moveDirection);
                                    }
                                } else {
                                    // When the move ends, input lock takes the value chosen in
                                    // lockAfterMove and control returns to input mode 3.
                                    this.inputLocked = this.lockAfterMove;
                                    this.scriptedMove = false;
                                    inputMode = 3;
                                    this.moveActorId = -1;
                                }
                            } else {
                                this.applyDifficulty();
                            }

                            // kinds 5 and 6 are removed once they have aged out
                            for (int index = 1; index < actors.size(); ++index) {
                                actor = (Actor) actors.elementAt(index);
                                // Kinds 5 and 6 age out once age exceeds frameDelay * 10, for
                                // example 500 with frameDelay 50. Age grows only on even frames
                                // and only while stepInterval > 0.
                                if ((actor.kind != 5 && actor.kind != 6) || actor.age <= frameDelay * 10) {
                                    if (actor.stepInterval > 0 && this.frameCount % 2 == 0) {
                                        byte facing = actor.direction;
                                        actor.setFacing(facing);

                                        for (int step = 0; step < actor.moves.length; ++step) {
                                            actor.setFacing(actor.moves[step]);
                                            if (this.canMove(actor)) {
                                                actor.moving = true;
                                                this.moveByDirection(actor, actor.direction);
                                                if (inputMode == 5 && this.nextState == 12) {
                                                    this.selectedIndex = -1;
                                                    this.nextState = 11;
                                                }

                                                actor.moving = false;
                                            }
                                        }

                                        actor.endMove(facing);
                                        ++actor.stepCounter;
                                        ++actor.age;
                                        if (actor.stepCounter > actor.stepInterval) {
                                            actor.stepCounter = 0;
                                            actor.setFacing(facing);
                                        }
                                    }

                                    if (!actor.controlled && actor.moving) {
                                        if (!actor.controlled) {
                                            this.chooseRandomDirection(actor, 30);
                                        }

                                        this.updateEntity(actor);
                                    }
                                } else {
                                    if (actor.kind == 5) {
                                        this.addSlot(actor.x, actor.y);
                                    }

                                    this.removeEntity(actor.id);
                                    // The pending script runs once, on the removal of a kind-6
                                    // actor, and is then cleared.
                                    if (actor.kind == 6 && this.pendingScript != null) {
                                        this.loadScript(mainPack, this.pendingScript);
                                        this.pendingScript = null;
                                        System.gc();
                                    }

                                    this.eventRunning = false;
                                    // After a removal the loop stops for this frame, so at most
                                    // one actor is removed per frame and the shifted elements are
                                    // looked at on the next frame.
                                    break;
                                }
                            }

                            // followers take positions from the recorded trail
                            int trailIndex = 1;

                            for (int index = 1; index < followers.size(); ++index) {
                                actor = (Actor) followers.elementAt(index);
                                // Followers sit every fourth trail row: follower 1 takes row 4,
                                // follower 2 row 8, follower 3 row 12. The trail has 16 rows, so
                                // followers.size() must stay at or below 4.
                                actor.homeX = this.trail[trailIndex * 4][0];
                                actor.homeY = this.trail[trailIndex * 4][1];
                                actor.direction = (byte) this.trail[trailIndex * 4][2];
                                actor.x = actor.homeX;
                                actor.y = actor.homeY;
                                ++trailIndex;
                                this.updateEntity(actor);
                            }

                            if (this.puzzleActive && !this.puzzleSolved) {
                                int[] solution = new int[]{102, 2, 22, 20, 220, 210, 200};
                                int matches = 0;

                                // Each state entry is compared with the same index of solution, so
                                // puzzleState may hold at most seven entries.
                                for (int index = 0; index < this.puzzleState.length; ++index) {
                                    if (this.puzzleState[index][0] == solution[index]) {
                                        ++matches;
                                    }
                                }

                                if (matches >= this.puzzlePieces.length) {
                                    this.puzzleSolved = true;
                                    this.countdownActive = false;
                                    this.loadResourcePack(this.nextScript);
                                }
                            }

                            if (this.countdownActive) {
                                if (this.countdown > 0) {
                                    --this.countdown;
                                } else {
                                    // Once the countdown reaches 0 this assignment repeats every
                                    // frame until countdownActive is cleared.
                                    this.getEntity(this.countdownActorId).direction = 5;
                                }
                            }

                            // Waves advance every fourth frame. While frames remain, one more
                            // target joins each step up to waveCount and every active target
                            // advances. After the last frame, waveActive shrinks by one each step:
                            // the first waveCount - waveActive targets are set to -1 and the rest
                            // keep advancing. For example, with waveCount 3 the targets end one by
                            // one, until waveActive hits 0 and waveFinished is set.
                            if (this.waveRunning && this.frameCount % 4 == 0) {
                                ++this.waveFrame;
                                if (this.waveFrame >= this.waveFrames.length) {
                                    this.waveFrame = this.waveFrames.length - 1;
                                    --this.waveActive;

                                    for (int index = 0; index < this.waveCount; ++index) {
                                        if (index < this.waveCount - this.waveActive) {
                                            this.waveStates[this.waveTargets[index]] = -1;
                                        } else {
                                            ++this.waveStates[this.waveTargets[index]];
                                        }
                                    }

                                    if (this.waveActive <= 0) {
                                        this.waveActive = 0;
                                        this.waveFrame = -1;
                                        this.waveFinished = true;
                                    }
                                } else {
                                    ++this.waveActive;
                                    if (this.waveActive > this.waveCount) {
                                        this.waveActive = this.waveCount;
                                    }

                                    for (int index = 0; index < this.waveActive; ++index) {
                                        ++this.waveStates[this.waveTargets[index]];
                                    }
                                }

                                // Checked separately from the frame phase: a run with waveCount of
                                // 0 stops on its first step and loads the next script.
                                if (this.waveCount <= 0) {
                                    this.waveRunning = false;
                                    this.releaseCachedResources();
                                    this.loadResourcePack(this.nextScript);
                                }
                            }
                            break;
                        }
                        case 12:
                            if (this.blinkCounter++ > 3) {
                                this.blinkCounter = 0;
                            }
                            break;
                        case 14:
                            this.delayElapsed += frameDelay;
                            // A delayDuration of 0 or less never ends this wait.
                            if (this.delayDuration > 0 && this.delayElapsed >= this.delayDuration) {
                                this.delaying = false;
                                this.delayElapsed = 0;
                                this.tipMenu = null;
                                System.gc();
                                setState(3);
                                screenState = 11;
                                // A pending state 16 overrides the return to state 11 and
                                // activates the battle menu.
                                if (this.nextState == 16) {
                                    screenState = this.nextState;
                                    this.battleMenu.activate();
                                }
                            }
                            break;
                        case 15:
                            // scroll the camera step by step until the remaining offset is used up
                            if (this.scrollRemainingX > 0) {
                                this.scrollRemainingX -= this.scrollSpeed;
                                cameraX -= this.scrollSpeed;
                            }

                            if (this.scrollRemainingX < 0) {
                                this.scrollRemainingX += this.scrollSpeed;
                                cameraX += this.scrollSpeed;
                            }

                            if (this.scrollRemainingY > 0) {
                                this.scrollRemainingY -= this.scrollSpeed;
                                cameraY -= this.scrollSpeed;
                            }

                            if (this.scrollRemainingY < 0) {
                                this.scrollRemainingY += this.scrollSpeed;
                                cameraY += this.scrollSpeed;
                            }

                            if (this.scrollRemainingX == 0 && this.scrollRemainingY == 0) {
                                loading = false;
                                setState(3);
                                screenState = 11;
                            }
                            break;
                        default:
                            break;
                    }

                    for (int index = 0; index < this.sprites.size(); ++index) {
                        if (((AnimatedSprite) this.sprites.elementAt(index)).finished) {
                            // Removing shifts the next sprite into this index, and ++index then
                            // passes it, so it is updated on the following frame instead.
                            this.sprites.removeElementAt(index);
                        } else {
                            ((AnimatedSprite) this.sprites.elementAt(index)).update();
                        }
                    }

                    if (this.dialogOpen && screenState != 9) {
                        this.update();
                    }

                    if (!this.dialogOpen) {
                        this.refresh();
                    }

                    // endCountdown drives the result screens. With level-ups, rewards show at 20
                    // and level-ups at 10; otherwise rewards, or the loss text, show at 10. At 0,
                    // key code 57 is fed to handleKey.
                    if (this.battleEnded) {
                        this.clearLayers();
                        if (this.victory) {
                            if (this.levelUpLines != null) {
                                if (this.endCountdown == 20) {
                                    this.resultMenu = this.createMenu(this.rewardLines);
                                } else if (this.endCountdown == 10) {
                                    this.resultMenu = this.createMenu(this.levelUpLines);
                                }
                            } else if (this.endCountdown == 10) {
                                this.resultMenu = this.createMenu(this.rewardLines);
                            }
                        } else if (this.endCountdown == 10) {
                            String[] lines = new String[]{"战斗失败"};
                            this.resultMenu = this.createMenu(lines);
                        }

                        if (this.endCountdown == 0) {
                            this.handleKey(57);
                        }

                        --this.endCountdown;
                    }
                } else {
                    switch (screenState) {
                        // Loading is spread over frames by tick: packs and texts at 1, sprites at
                        // 3, settings and skills at 5, intro image at 22, game images at 23. A
                        // repaint follows each frame.
                        case 100:
                            ++this.tick;
                            if (this.tick == 1) {
                                mainPack = new ResourceLoader("/ma.pak");
                                this.loadTexts();
                            }

                            if (this.tick == 3) {
                                this.loadSprites();
                            } else if (this.tick == 5) {
                                try {
                                    RecordStore record = RecordStore.openRecordStore("ST", true);
                                    // On the first run the "ST" store is empty, so both flags
                                    // start at 1 and are written as record 1. Any store error is
                                    // ignored and the flags stay as they were.
                                    if (record.getNumRecords() > 0) {
                                        saveFlags = record.getRecord(1);
                                    } else {
                                        saveFlags[0] = saveFlags[1] = 1;
                                        record.addRecord(saveFlags, 0, saveFlags.length);
                                    }

                                    record.closeRecordStore();
                                } catch (Exception ignored) {
                                }

                                this.loadSkills();
                            } else if (this.tick == 22) {
                                this.introImage = mainPack.loadImage("/m8.i");
                            } else if (this.tick == 23) {
                                this.loadGameImages();
                            }

                            this.repaint();
                            break;
                        case 101:
                            ++this.tick;
                            this.repaint();
                            break;
                        case 102:
                            this.loadingMenu.animate();
                            this.repaint();
                            break;
                        default:
                            break;
                    }
                }
            }

            // Busy-waits, yielding, until frameDelay milliseconds have passed since this frame
            // began, so the whole loop runs at one fixed pace whatever the frame's work cost.
            // Every tick, age and countdown below counts in these frames.
            while (System.currentTimeMillis() - startTime < frameDelay) {
                Thread.yield();
            }
        }
    }

    /**
     * Sums per-character widths of the given font. The result is in pixels.
     */
    public static int measureText(String s, Font font) {
        int width = 0;
        for (int i = 0; i < s.length(); ++i) {
            width += font.charWidth(s.charAt(i));
        }
        return width;
    }

    public static void drawOutlinedText(Graphics g, String s, int x, int y, int outlineColor, int fillColor) {
        g.setColor(outlineColor);
        // Draws the text offset one pixel left, right, up and down in the outline color, then the
        // fill on top. The fill must come last to stay visible.
        for (int dx = -1; dx <= 1; dx += 2) {
            g.drawString(s, x + dx, y, Graphics.TOP | Graphics.LEFT);
        }
        for (int dy = -1; dy <= 1; dy += 2) {
            g.drawString(s, x, y + dy, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(fillColor);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static String[] wrapText(String s, int maxWidth) {
        int lineWidth = 0;
        int charWidth;
        int totalWidth = 0;
        int lineStart = 0;
        int lineCount = 0;
        Vector lines = new Vector();
        for (int i = 0; i < s.length(); ++i) {
            charWidth = BaseCanvas.font.charWidth(s.charAt(i));
            lineWidth += charWidth;
            // A line ends when the summed width reaches maxWidth or at a newline. The breaking
            // character begins the next line, and a newline is dropped. An empty string returns an
            // empty array.
            if (lineWidth >= maxWidth || s.charAt(i) == '\n') {
                totalWidth = i;
                lines.addElement(new String(s.substring(lineStart, totalWidth)));
                lineStart = i;
                if (s.charAt(i) == '\n') {
                    ++lineStart;
                }
                ++lineCount;
                lineWidth = 0;
            }
        }

        // Appends the tail after the last break, skipping a newline that ended the previous line.
        if (totalWidth < s.length()) {
            if (s.charAt(totalWidth) == '\n') {
                ++totalWidth;
            }

            lines.addElement(new String(s.substring(totalWidth, s.length())));
        }

        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); ++i) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    public void loadGame(boolean loadFromContinue) {
        if (fontBackground == null) {
            fontBackground = new Background("/ft.o");
        }

        hasSavedPosition = loadFromContinue;
        // keepBackground spares the current background for one call only, since it is cleared
        // right after.
        if (!keepBackground) {
            currentBackground.reset();
        }

        keepBackground = false;
        player = new Actor(0, 0);
        player.controlled = true;
        for (int i = 0; i < 3; ++i) {
            this.exp[i] = 0;
            this.nextExp[i] = 0;
            this.level[i] = 1;
            hp[i] = readTileC(i, 2);
            maxHp[i] = hp[i];
            mp[i] = readTileC(i, 3);
            maxMp[i] = mp[i];
            attack[i] = readTileC(i, 4);
            defense[i] = readTileC(i, 5);
            this.speed[i] = readTileC(i, 7);
            this.luck[i] = readTileC(i, 8);
        }

        // New-game values for member 0 and member 2 override the table values read above. A
        // continued game overwrites them again from the save.
        this.level[0] = 2;
        this.exp[0] = 700;
        this.nextExp[0] = 1333;
        maxMp[2] = mp[2] = 200;
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 5; ++j) {
                this.equipSlots[i][j] = -1;
            }
            this.specialSlots[i] = -1;
        }

        overlayImage = scriptPack.loadImage("/ad.i");
        cameraY = 0;
        cameraX = 0;
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 5; ++j) {
                skillSlots[i][j] = -1;
            }
        }

        for (int i = 0; i < itemCounts.length; ++i) {
            itemCounts[i] = 0;
            itemSlots[i] = -1;
        }

        this.initGame();
        if (!loadFromContinue) {
            loadScript(scriptPack, "/start.s");
        } else {
            try {
                RecordStore record = RecordStore.openRecordStore("S1", true);
                if (record.getNumRecords() > 0) {
                    // The player stays in input mode 5 while the save is read, and goes back to
                    // mode 3 after it, or at once if there is no record. Any exception leaves the
                    // new-game values set above in place.
                    inputMode = 5;
                    pendingCommands.removeAllElements();
                    commandIndex = 0;
                    System.gc();
                    this.messageText = " ";
                    this.refresh();
                    // The read order must match saveGame field for field: count plus ints, camera
                    // and player shorts, direction byte, two length-prefixed names, money, item
                    // counts, then per member skills, equipment, special slot, stats and trail
                    // columns, and finally chapter. Adding or reordering a field on one side only
                    // misreads every field after it.
                    byte[] data = record.getRecord(1);
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bais);
                    // The count comes from the save itself. saveGame writes commandCount entries,
                    // so savedInts must hold at least that many.
                    int count = dis.readShort();
                    for (int i = 0; i < count; ++i) {
                        savedInts[i] = dis.readInt();
                    }

                    cameraX = dis.readShort();
                    cameraY = dis.readShort();
                    player.x = dis.readShort();
                    player.y = dis.readShort();
                    player.destX = dis.readShort();
                    player.destY = dis.readShort();
                    player.direction = dis.readByte();
                    this.savedCameraX = cameraX;
                    this.savedCameraY = cameraY;
                    count = dis.readByte();
                    byte[] mapBytes = new byte[count];
                    dis.read(mapBytes);
                    this.mapName = new String(mapBytes);
                    count = dis.readByte();
                    byte[] eventBytes = new byte[count];
                    dis.read(eventBytes);
                    String savedEvent = new String(eventBytes);
                    this.money = dis.readInt();

                    for (int i = 0; i < itemCounts.length; ++i) {
                        itemCounts[i] = dis.readInt();
                    }

                    for (int i = 0; i < 3; ++i) {
                        for (int j = 0; j < 5; ++j) {
                            skillSlots[i][j] = dis.readByte();
                        }

                        for (int j = 0; j < 5; ++j) {
                            this.equipSlots[i][j] = dis.readByte();
                        }

                        this.specialSlots[i] = dis.readByte();
                        this.exp[i] = dis.readInt();
                        this.nextExp[i] = dis.readInt();
                        this.level[i] = dis.readByte();
                        hp[i] = dis.readInt();
                        maxHp[i] = dis.readInt();
                        mp[i] = dis.readInt();
                        maxMp[i] = dis.readInt();
                        attack[i] = dis.readInt();
                        defense[i] = dis.readInt();
                        this.speed[i] = dis.readInt();
                        this.luck[i] = dis.readInt();

                        for (int j = 0; j < 16; ++j) {
                            this.trail[j][i] = dis.readShort();
                        }
                    }

                    this.chapter = dis.readByte();
                    this.savedX = player.x;
                    this.savedY = player.y;
                    this.savedDestX = player.destX;
                    this.savedDestY = player.destY;
                    this.savedDirection = player.direction;
                    eventIndex = 0;
                    // The map and event names are queued as commands rather than loaded here.
                    // eventIndex is reset first.
                    pendingCommands.addElement("M" + this.mapName);
                    pendingCommands.addElement("6" + savedEvent);
                    dis.close();
                    bais = null;
                    dis = null;
                    data = null;
                    record.closeRecordStore();
                    record = null;
                    System.gc();
                    inputMode = 3;
                } else {
                    inputMode = 3;
                    record.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    public void saveGame() {
        try {
            // Opening with create=true first makes sure the store exists, so deleteRecordStore
            // does not throw on a first save. Recreating it below leaves the new data as record 1,
            // which is the id loadGame reads.
            RecordStore record = RecordStore.openRecordStore("S1", true);
            record.closeRecordStore();
            record = null;
            RecordStore.deleteRecordStore("S1");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeShort(commandCount);

            for (int i = 0; i < commandCount; ++i) {
                dos.writeInt(savedInts[i]);
            }

            // writeShort keeps only the low 16 bits, so camera and positions must stay within
            // -32768..32767 to come back unchanged.
            dos.writeShort(cameraX);
            dos.writeShort(cameraY);
            dos.writeShort(player.x);
            dos.writeShort(player.y);
            dos.writeShort(player.destX);
            dos.writeShort(player.destY);
            dos.writeByte(player.direction);
            // Each name gets a one-byte length prefix and loadGame reads exactly that many bytes
            // back, so this prefix and the getBytes() length have to agree.
            dos.writeByte(this.mapName.length());
            dos.write(this.mapName.getBytes());
            dos.writeByte(this.eventName.length());
            dos.write(this.eventName.getBytes());
            dos.writeInt(this.money);

            for (int i = 0; i < itemCounts.length; ++i) {
                dos.writeInt(itemCounts[i]);
            }

            for (int i = 0; i < 3; ++i) {
                for (int j = 0; j < 5; ++j) {
                    dos.writeByte(skillSlots[i][j]);
                }

                for (int j = 0; j < 5; ++j) {
                    dos.writeByte(this.equipSlots[i][j]);
                }

                dos.writeByte(this.specialSlots[i]);
                dos.writeInt(this.exp[i]);
                dos.writeInt(this.nextExp[i]);
                dos.writeByte(this.level[i]);
                dos.writeInt(hp[i]);
                dos.writeInt(maxHp[i]);
                dos.writeInt(mp[i]);
                dos.writeInt(maxMp[i]);
                dos.writeInt(attack[i]);
                dos.writeInt(defense[i]);
                dos.writeInt(this.speed[i]);
                dos.writeInt(this.luck[i]);

                // The trail is stored inside the per-member loop: pass i writes column i of all 16
                // rows, so x, y and direction columns go out in passes 0, 1 and 2.
                for (int j = 0; j < 16; ++j) {
                    dos.writeShort(this.trail[j][i]);
                }
            }

            dos.writeByte(this.chapter);
            RecordStore rs = RecordStore.openRecordStore("S1", true);
            byte[] bytes = baos.toByteArray();
            rs.addRecord(bytes, 0, bytes.length);
            rs.closeRecordStore();
            rs = null;
            bytes = null;
            baos.close();
            dos.close();
            baos = null;
            dos = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This runs after the try block, so the dialog and the saved flag are set even if writing
        // threw.
        this.showDialog("游戏已保存", 2000);
        this.saved = true;
    }

    public static void clearImageCache() {
        if (cacheImages == null) {
            return;
        }

        // Actors and followers are emptied together with the image cache.
        actors.removeAllElements();
        followers.removeAllElements();
        cacheKeys = null;
        cacheImages = (Image[][]) null;
        System.gc();
        cacheKeys = new String[cacheCapacity];
        cacheImages = new Image[cacheCapacity][1];
        cacheCount = 0;
    }

    public static Image[] loadCachedImages(ResourceLoader loader, String resId, int width, int height) {
        int cacheIndex = -1;
        for (int i = 0; i < cacheCount; ++i) {
            if (resId.compareTo(cacheKeys[i]) == 0) {
                cacheIndex = i;
                break;
            }
        }

        if (cacheIndex == -1) {
            // A miss appends at cacheCount with no capacity check, so at most cacheCapacity (12)
            // distinct ids may be requested between calls to clearImageCache.
            cacheKeys[cacheCount] = resId;
            cacheImages[cacheCount] = BaseCanvas.splitFrames(loader.loadImage(resId), width, height, -1);
            ++cacheCount;
            return cacheImages[cacheCount - 1];
        } else {
            // A slot emptied by evictCachedImage keeps its key, so the next request reloads it
            // into the same slot instead of appending.
            if (cacheImages[cacheIndex] == null) {
                cacheImages[cacheIndex] = BaseCanvas.splitFrames(loader.loadImage(resId), width, height, -1);
            }

            return cacheImages[cacheIndex];
        }
    }

    public void evictCachedImage(String resId) {
        int cacheIndex = -1;
        for (int i = 0; i < cacheCount; ++i) {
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

    public int lookupIndex(String s) {
        return parseInt(s);
    }

    public String toText(int val) {
        return String.valueOf(val);
    }

}
