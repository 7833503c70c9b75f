import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Canvas that also runs line-based scripts: each line is one command, run one per runNextLine
 * call.
 */
public class GameCanvas extends BaseCanvas implements Runnable {

    public static SmsStage gameState;
    static final String localeLabelA = "得到：";
    static final String defeatText = "战斗失败";
    public static Background bgScreen;
    Image cursorImage;
    static ResourceLoader resourceLoader;
    static ResourceLoader resources;
    static final byte maxSlots = (byte) 12;
    static final byte limitValue = (byte) 22;
    static boolean active;
    static Actor player;
    static Vector entities = new Vector();
    static Vector activeEntities = new Vector();
    int[] slotCounts;
    int cellWidth;
    int cellHeight;
    String currentLabel = null;
    String playerTag;
    public static Random random = new Random();
    boolean isRunning;
    Image[] bombFrames;
    static byte slotCount = (byte) 5;
    static boolean[] slotActive = new boolean[5];
    static int[] slotX = new int[5];
    static int[] slotY = new int[5];
    static byte[] slotState = new byte[5];
    int gold;
    static int[] currentCounts = new int[3];
    static int[] maxHp = new int[3];
    static int[] actionThreshold = new int[3];
    boolean conditionMet;
    int currentEntityId;
    /**
     * Index of the script line now running; runNextLine moves it on by one after each command.
     */
    private static int lastSlotIndex;
    /**
     * Non-empty lines of the loaded script, labels included.
     */
    private static Vector logLines;
    public static int commandCount = 60;
    /**
     * 3 while a script runs, 4 while one loads and 5 once it has ended or been left.
     */
    public static int gameState2;
    public static String currentScript;
    public int[] choices;
    public final int[] unitY;
    public int centerX;
    public boolean autoMode2;
    public String bgmName;
    public String[] itemNames;
    public int[] itemOffsets;
    public int[] arcColors;
    public int paletteSize;
    public int offsetIndex;
    public int delayTicks;
    public boolean countdownActive;
    public String subtitle;
    public static final int MAX_LEVEL = 7;
    public Image[] cachedSprites;
    public String[] labelNames;
    public int[] labelOffsets;
    public int maxShakeSteps;
    public int shakeSteps;
    boolean isGameOver;
    public boolean battleWon;
    public int scrollX;
    public int scrollY;
    public Image backgroundImage;
    public int fightTurn;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int effectType;
    public int effectDelay;
    public Image[] effectFrames;
    public int rangeMin;
    public int elapsedTicks;
    public Image[] bannerImages;
    public String[] cachedTitles;
    public String[] cachedDescriptions;
    public boolean canSwap;
    public String dialogText;
    public boolean isLocked;
    public int enemyCount;
    public boolean lastPaused;
    public byte bombCount;

    // Splits the script into non-empty lines; fightTurn marks the first line starting with '4' or 'I'.
    private boolean loadScript(ResourceLoader loader, String name) {
        fightTurn = 0;
        // A name the given loader does not hold is read from the shared resources loader.
        if (loader.indexOf(name) < 0) {
            loader = resources;
        }
        // State 4 is held while loading. Only state 3 lets runNextLine run lines, and it is set
        // once all lines are stored.
        gameState2 = 4;
        if (name == null) {
            return false;
        }
        if (name.trim().length() <= 0) {
            return false;
        }
        currentScript = name;
        // The trailing '\r' flushes the last line. Each line is cut at '\r', and trim drops the
        // '\r' left at its start and any '\n'.
        String data = new StringBuffer().append(loader.readText(name)).append('\r').toString();
        int start = 0;
        int end = 0;
        lastSlotIndex = 0;
        logLines.removeAllElements();
        for (int i = 0; i < data.length(); i++) {
            if (data.charAt(i) == '\r') {
                String line = new String(data.substring(start, i).trim());
                start = i;
                if (line.trim().length() > 0) {
                    if ((line.charAt(0) == '4' || line.charAt(0) == 'I') && fightTurn == 0) {
                        fightTurn = logLines.size();
                    }
                    logLines.addElement(line);
                }
            }
        }

        if (fightTurn == 0) {
            fightTurn = logLines.size();
        }
        gameState2 = 3;
        return true;
    }

    private void setVariableValue(String varName, int value) {
        variableValues[findCommandIndex(varName)] = value;
    }

    // Runs one script line; its first character selects the command, the rest are comma-separated arguments.
    public final void executeCommand(String cmd) {

        // Lines ending in ':' are labels; they only serve as jump targets.
        if (cmd.charAt(cmd.length() - 1) == ':') {
            return;
        }
        System.out.println(new StringBuffer().append("CID:").append((int) cmd.charAt(0)).append("[").append(cmd).append("]").toString());
        switch (cmd.charAt(0)) {
            case '0':
                moveCamera(getIntArgument(cmd, 1), getIntArgument(cmd, 2));
                return;
            case '1':
                showMessage(getArgument(cmd, 1), getArgument(cmd, 2), getIntArgument(cmd, 3));
                return;
            case '2':
                startEvent(getIntArgument(cmd, 1));
                return;
            case '3':
                renameEntity(getArgument(cmd, 1), getArgument(cmd, 2));
                return;
            case '4':
                int waitTime = getIntArgument(cmd, 2);
                showDialog(getArgument(cmd, 1), waitTime);
                conditionMet = getBoolArgument(cmd, 3);
                return;
            case '5':
            case '7':
                return;
            case '6':
                playerTag = currentLabel;
                gameState2 = 5;
                loadScript(resourceLoader, getArgument(cmd, 1));
                lastSlotIndex = -1;
                return;
            case '8': {
                // Assignment of the form "name=value" or "name=left<op>right"
                String[] operators = {"+", "-", "*", "/", "%"};
                String expr = cmd.substring(1, cmd.length());
                int target = findCommandIndex(splitArgument(expr, 1, "=").trim());
                int equalsIndex = expr.indexOf('=');
                int opIndex = 0;
                int op = -1;
                // Operators are tried in list order, not by position, so the first listed operator
                // found in the text is the one applied.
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
                    int left = getVariableValue(leftText);
                    // A missing variable and one holding 0 both read as 0, so a 0 means the text
                    // is parsed as a literal. For example, with hp at 10, "8hp=hp+5" stores 15.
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
                            result = left % right;
                            break;
                        default:
                            break;
                    }
                    setVariableValue(variableNames[target], result);
                    return;
                }
                String valueText = expr.substring(equalsIndex + 1, expr.length()).trim();
                if (findCommandIndex(valueText) >= 0) {
                    setVariableValue(variableNames[target], getVariableValue(valueText));
                    return;
                }
                setVariableValue(variableNames[target], parseInt(valueText));
                return;
            }
            case ':':
                jumpToLabel(getArgument(cmd, 1));
                return;
            case ';':
                gameState2 = 5;
                // Ends the script: the cursor moves past the last line and the state leaves 3.
                lastSlotIndex = logLines.size();
                return;
            case '<':
                addActor(getIntArgument(cmd, 1), parseDirection(getArgument(cmd, 2).toLowerCase()), getIntArgument(cmd, 3), getIntArgument(cmd, 4), getBoolArgument(cmd, 5), getBoolArgument(cmd, 6), getArgument(cmd, 7), getArgument(cmd, 8));
                return;
            case '=':
                setTile(getIntArgument(cmd, 1), getIntArgument(cmd, 2), getIntArgument(cmd, 3));
                return;
            case '>':
                player.setDirection(parseDirection(getArgument(cmd, 1).toLowerCase()));
                return;
            case '?':
                moveEntity(getIntArgument(cmd, 1), getIntArgument(cmd, 2), getIntArgument(cmd, 3), getIntArgument(cmd, 4));
                refreshView();
                return;
            case '@':
                int removeId = getIntArgument(cmd, 1);
                if (!getBoolArgument(cmd, 2)) {
                    // With the flag false the id counts back from the newest active entity: with 3
                    // active, 0 gives 2 and -1 gives 1. Cases 'A', 'B', 'C', 'K', 'L' and 'c' use
                    // the same rule.
                    removeId = (activeEntities.size() - 1) + removeId;
                }
                removeEntity(removeId);
                return;
            case 'A':
                int i = getIntArgument(cmd, 1);
                if (!getBoolArgument(cmd, 3)) {
                    i = (activeEntities.size() - 1) + i;
                }
                getEntity(i).direction = (byte) parseDirection(getArgument(cmd, 2).toLowerCase());
                return;
            case 'B':
                currentEntityId = getIntArgument(cmd, 1);
                if (!getBoolArgument(cmd, 4)) {
                    currentEntityId = (activeEntities.size() - 1) + currentEntityId;
                }
                startStep(parseDirection(getArgument(cmd, 2).toLowerCase()), getIntArgument(cmd, 3));
                return;
            case 'C':
                int i2 = getIntArgument(cmd, 1);
                if (!getBoolArgument(cmd, 3)) {
                    i2 = (activeEntities.size() - 1) + i2;
                }
                getEntity(i2).flagged = getBoolArgument(cmd, 2);
                return;
            case 'D':
                loadBattle(getArgument(cmd, 1));
                return;
            case 'E':
                useItem();
                return;
            case 'F':
                // The auto mode is saved in lastPaused and turned off while the player takes this
                // step.
                lastPaused = autoMode2;
                if (lastPaused) {
                    autoMode2 = false;
                }
                currentEntityId = 0;
                startStep(parseDirection(getArgument(cmd, 1).toLowerCase()), getIntArgument(cmd, 2));
                return;
            case 'H':
                setFightBackground(getArgument(cmd, 1));
                return;
            case 'I':
                onLoadFinish();
                gameState.checkStage();
                return;
            case 'K':
                int i3 = getIntArgument(cmd, 1);
                if (!getBoolArgument(cmd, 3)) {
                    i3 = (activeEntities.size() - 1) + i3;
                }
                getEntity(i3).imageName = getArgument(cmd, 2);
                return;
            case 'L':
                int i4 = getIntArgument(cmd, 1);
                if (!getBoolArgument(cmd, 3)) {
                    i4 = (activeEntities.size() - 1) + i4;
                }
                getEntity(i4).label = getArgument(cmd, 2).trim();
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
                isRunning = getBoolArgument(cmd, 1);
                cursorImage = resources.loadImage("/mk.i");
                return;
            case 'S':
                clearTile(getIntArgument(cmd, 1), getIntArgument(cmd, 2));
                return;
            case 'T':
                // The previous background is released first, so only one is held at a time.
                if (bgScreen != null) {
                    bgScreen.release();
                    bgScreen = null;
                    System.gc();
                }
                bgScreen = new Background(resourceLoader, getArgument(cmd, 1), "audio/midi");
                getBoolArgument(cmd, 2);
                bgScreen.play();
                return;
            case 'U':
                saveGame();
                return;
            case 'V':
                for (int i5 = 0; i5 < activeEntities.size(); i5++) {
                    byte kind = ((Actor) activeEntities.elementAt(i5)).kind;
                    currentCounts[kind] = maxHp[kind];
                }
                return;
            case 'W':
                int i6 = getIntArgument(cmd, 1);
                // A wait of zero or less, or a missing one, becomes 1000.
                if (i6 <= 0) {
                    i6 = 1000;
                }
                showDialog("", i6);
                return;
            case 'X':
                removeEntity(idByName(getArgument(cmd, 1)));
                return;
            case 'Y':
                currentEntityId = idByName(getArgument(cmd, 1));
                startStep(parseDirection(getArgument(cmd, 2).toLowerCase()), getIntArgument(cmd, 3));
                return;
            case '[':
                String argument = getArgument(cmd, 1);
                if (findCommandIndex(argument) == -1) {
                    return;
                }
                // For a positive limit n the value falls in 0..n-1, for example limit 6 gives 0 to
                // 5. Math.abs is needed because the remainder of a negative nextInt is negative.
                variableValues[findCommandIndex(argument)] = Math.abs(random.nextInt() % getIntArgument(cmd, 2));
                return;
            case '\\':
                // Arguments are grid cells and are turned into pixels, so 3 with cellWidth 16
                // gives 48.
                clipX = getIntArgument(cmd, 1) * cellWidth;
                clipY = getIntArgument(cmd, 2) * cellHeight;
                clipWidth = getIntArgument(cmd, 3) * cellWidth;
                clipHeight = getIntArgument(cmd, 4) * cellHeight;
                subtitle = getArgument(cmd, 5);
                if (bombFrames == null) {
                    // The 25x25 bomb frames are loaded only once and kept for later calls.
                    bombFrames = BaseCanvas.splitImage(resourceLoader.loadImage("/bomb.i"), 25, 25, -1);
                    return;
                }
                return;
            case '^':
                setFrameImage(getIntArgument(cmd, 1), getArgument(cmd, 2), getIntArgument(cmd, 3), getIntArgument(cmd, 4), getIntArgument(cmd, 5), getIntArgument(cmd, 6), getIntArgument(cmd, 7));
                return;
            case '_':
                bgScreen.pause();
                return;
            case '`':
                int i7 = getIntArgument(cmd, 1);
                labelNames = new String[i7];
                labelOffsets = new int[i7];
                for (int i8 = 0; i8 < i7; i8++) {
                    labelNames[i8] = getArgument(cmd, i8 + 2);
                }
                return;
            case 'a':
                return;
            case 'b':
                int i9 = getIntArgument(cmd, 1);
                if (i9 > 0) {
                    itemNames = new String[i9];
                    itemOffsets = new int[i9];
                    int i10 = 0;
                    for (int i11 = 0; i11 < itemNames.length; i11++) {
                        // Names and offsets come in pairs from argument 2 on: the first item uses
                        // 2 and 3, the next 4 and 5.
                        itemNames[i11] = getArgument(cmd, i10 + 2);
                        itemOffsets[i11] = getIntArgument(cmd, i10 + 3);
                        i10 += 2;
                    }
                    return;
                }
                return;
            case 'c':
                int i12 = getIntArgument(cmd, 1);
                if (!getBoolArgument(cmd, 3)) {
                    i12 = (activeEntities.size() - 1) + i12;
                }
                getEntity(i12).power = getIntArgument(cmd, 2);
                return;
            case 'd':
                toggleUnitSelection(getIntArgument(cmd, 1), getBoolArgument(cmd, 2));
                return;
            case 'e':
                int i13 = getIntArgument(cmd, 1);
                choices = new int[i13];
                for (int i14 = 0; i14 < i13; i14++) {
                    choices[i14] = getIntArgument(cmd, i14 + 2);
                }
                return;
            case 'f':
                autoMode2 = getBoolArgument(cmd, 1);
                rangeMin = getIntArgument(cmd, 2);
                elapsedTicks = getIntArgument(cmd, 3);
                return;
            case 'g':
                spawnEntity(getIntArgument(cmd, 1), parseDirection(getArgument(cmd, 2).toLowerCase()), getIntArgument(cmd, 3), getIntArgument(cmd, 4), getIntArgument(cmd, 5), getIntArgument(cmd, 6), getArgument(cmd, 7));
                return;
            case 'h':
                setUnitActive(getIntArgument(cmd, 1), getBoolArgument(cmd, 2));
                return;
            case 'i':
                setupMapPanel(getIntArgument(cmd, 1), getIntArgument(cmd, 2), getIntArgument(cmd, 3), getIntArgument(cmd, 4), getArgument(cmd, 5), getArgument(cmd, 6));
                return;
            case 'j':
                spawnParticles(getIntArgument(cmd, 1), getIntArgument(cmd, 1), getIntArgument(cmd, 1), getIntArgument(cmd, 1), 0, 0, false);
                return;
            case 'k':
                paletteSize--;
                // Counts down 6, 5, ... 0 and then wraps back to 6.
                if (paletteSize < 0) {
                    paletteSize = 6;
                }
                offsetIndex = getIntArgument(cmd, 1);
                getEntity((activeEntities.size() - 1) + offsetIndex).direction = 6;
                countdownActive = true;
                delayTicks = 2;
                return;
            case 'l':
                cycleColorDigit(paletteSize, getIntArgument(cmd, 1));
                return;
            case 'm':
                resetSlotState();
                return;
            case 'n':
                maxShakeSteps = getIntArgument(cmd, 1);
                shakeSteps = 0;
                isGameOver = true;
                return;
            case 'o':
                scrollX = getIntArgument(cmd, 1);
                scrollY = getIntArgument(cmd, 2);
                battleWon = getBoolArgument(cmd, 3);
                backgroundImage = resources.loadImage("/q.i");
                return;
            case 'p':
                return;
            case 'q':
                effectType = getIntArgument(cmd, 1);
                // 1 selects the mg8 frames and any other positive value the snow frames. Zero or
                // less leaves the previous effect unchanged.
                if (effectType > 0) {
                    if (effectType == 1) {
                        effectFrames = new Image[2];
                        effectFrames[0] = resources.loadImage("/mg81.i");
                        effectFrames[1] = resources.loadImage("/mg82.i");
                        effectDelay = 30;
                        return;
                    }
                    effectFrames = new Image[2];
                    effectFrames[0] = resources.loadImage("/snow1.i");
                    effectFrames[1] = resources.loadImage("/snow2.i");
                    effectDelay = 30;
                    return;
                }
                return;
            case '9':
                // A true condition jumps to the label. A false one with a label falls through to
                // the next line. A false one with no label skips ahead as below.
                if (evaluateCondition(getArgument(cmd, 1))) {
                    jumpToLabel(getArgument(cmd, 2));
                    return;
                } else if (getArgument(cmd, 2).length() > 0) {
                    return;
                } else {
                    // No target label: skip ahead to the next "a" line
                    for (int i16 = lastSlotIndex; i16 < logLines.size() && ((String) logLines.elementAt(i16)).compareTo("a") != 0; i16++) {
                        lastSlotIndex++;
                    }
                    return;
                }
            case 'r':
                bgmName = getArgument(cmd, 1);
                return;
            case 's':
                return;
            case 't':
                int i17 = getIntArgument(cmd, 1);
                // The offset counts back from the number of active entities, but the Actor is
                // taken from entities.
                int size = (activeEntities.size() - 1) + i17;
                ((Actor) entities.elementAt(size)).direction = (byte) parseDirection(getArgument(cmd, 2).toLowerCase());
                ((Actor) entities.elementAt(size)).frame = getIntArgument(cmd, 3);
                return;
            case 'u':
                bannerImages = BaseCanvas.splitImage(resourceLoader.loadImage("/key.i"), 26, 14, -1);
                cachedSprites = BaseCanvas.splitImage(resourceLoader.loadImage("/x.i"), 16, 16, -1);
                subtitle = getArgument(cmd, 1);
                return;
            case 'v':
                cachedTitles = new String[getIntArgument(cmd, 1)];
                for (int i18 = 0; i18 < cachedTitles.length; i18++) {
                    cachedTitles[i18] = getArgument(cmd, i18 + 2);
                }
                return;
            case 'w':
                cachedDescriptions = new String[getIntArgument(cmd, 1)];
                for (int i19 = 0; i19 < cachedDescriptions.length; i19++) {
                    cachedDescriptions[i19] = getArgument(cmd, i19 + 2);
                }
                return;
            case 'x':
                bombCount = 1;
                canSwap = true;
                dialogText = getArgument(cmd, 1);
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

    public void addSlot(int type, int fallSeq) {
        int availableSlot = 0;
        // Takes the first inactive slot. If all are active, slot 0 is overwritten.
        for (int i = 0; i < slotCount; i++) {
            if (!slotActive[i]) {
                availableSlot = i;
                break;
            }
        }
        slotX[availableSlot] = type;
        slotY[availableSlot] = fallSeq;
        slotState[availableSlot] = (byte) 0;
        slotActive[availableSlot] = true;
    }

    public int parseDirection(String str) {
        // An unmatched text gives 7, the same as "d_l".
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
        // The first sign in list order that occurs anywhere in the text wins. A text with no sign
        // gives false.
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
        // As in case '8', a right side that reads as 0 is parsed as a number instead. For example,
        // "gold]100" is true when gold is at least 100.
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

    public final boolean evaluateCondition(String condition) {
        int andIndex = condition.indexOf("&&");
        int orIndex = condition.indexOf("||");
        String leftClause = "";
        String rightClause = "";
        // Only one "&&" or "||" is split on, and "&&" takes precedence if both appear. An operator
        // at position 0 is not treated as one.
        if (andIndex > 0 || orIndex > 0) {
            int splitIndex = andIndex > 0 ? andIndex : orIndex;
            // The character just before the operator is dropped, so a clause is written with a
            // space before the operator, as in "a<3 && b>1".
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

    public final void jumpToLabel(String label) {
        for (int i = 0; i < logLines.size(); i++) {
            // Matching ignores case and needs the exact "label:" text. If no line matches, the
            // cursor stays where it is.
            String candidate = ((String) logLines.elementAt(i)).toLowerCase();
            label = label.toLowerCase();
            if (candidate.compareTo(new StringBuffer().append(label).append(":").toString()) == 0) {
                // The cursor lands on the label line itself; after runNextLine adds one, the line
                // after the label runs.
                lastSlotIndex = i;
                return;
            }
        }
    }

    /**
     * Case-insensitive search of the first commandCount names; -1 when absent.
     */
    public final int findCommandIndex(String name) {
        for (int i = 0; i < commandCount; i++) {
            if (variableNames[i].toLowerCase().toString().compareTo(name.toLowerCase()) == 0) {
                return i;
            }
        }
        return -1;
    }

    public final int getVariableValue(String name) {
        for (int i = 0; i < commandCount; i++) {
            if (variableNames[i].toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return variableValues[i];
            }
        }
        // A missing name gives 0, the same as a variable holding 0.
        return 0;
    }

    public final String getArgument(String line, int idx) {
        String commandLine = null;
        try {
            // The first character is the command code, so arguments start after it. The added ','
            // lets the last argument end like the others.
            commandLine = new String(line.substring(1, line.length()).trim());
            if (commandLine.length() <= 0) {
                return null;
            }
            commandLine = new StringBuffer().append(commandLine).append(",").toString();
            // idx is 1-based: for "1hello,world,3", idx 2 gives "world". It gives null when there
            // are no arguments or idx is beyond the last.
            return splitArgument(commandLine, idx, ",");
        } catch (Exception e) {
            return null;
        }
    }

    public final boolean getBoolArgument(String arg, int idx) {
        try {
            // Only "true", in any case, counts. A missing argument throws here and gives false.
            if (getArgument(arg, idx).toLowerCase().compareTo("true") != 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final int getIntArgument(String arg, int idx) {
        try {
            String argStr = getArgument(arg, idx).trim();
            // An argument naming a variable gives that variable's value. Otherwise it is parsed,
            // and anything unreadable gives 0.
            if (findCommandIndex(argStr) >= 0) {
                return getVariableValue(argStr);
            }
            return parseInt(getArgument(arg, idx));
        } catch (Exception e) {
            return 0;
        }
    }

    public final void runNextLine() {
        // Runs at most one line per call and only in state 3. Past the last line the script is
        // cleared and the state becomes 5.
        if (gameState2 == 3) {
            if (lastSlotIndex < logLines.size()) {
                executeCommand((String) logLines.elementAt(lastSlotIndex));
                lastSlotIndex++;
                return;
            }
            gameState2 = 5;
            logLines.removeAllElements();
            fightTurn = 0;
            System.gc();
        }
    }

    public void setState(int state) {
        gameState2 = state;
    }

    /**
     * pos is 1-based: splitArgument("a,b,c", 2, ",") gives "b".
     */
    public static String splitArgument(String str, int pos, String splitStr) {
        int startPos = findSegmentStart(str, pos, splitStr);
        int endPos = findSegmentEnd(str, pos, splitStr);
        return new String(str.substring(startPos, endPos));
    }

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
            // Gives -1 when there are fewer than pos-1 separators, which makes the substring in
            // splitArgument throw.
            if (i == -1) {
                return -1;
            }
            startPos = i + splitStr.length();
        } while (count != pos);
        return startPos;
    }

    public static int findSegmentEnd(String str, int pos, String splitStr) {
        int startPos = 0;
        int count = 0;
        while (true) {
            int i = str.indexOf(splitStr, startPos);
            count++;
            if (i == -1) {
                // Without a pos-th separator the segment runs to the end of the string.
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
            return Integer.valueOf(str);
        } catch (Exception e) {
            // Any text that is not a plain integer gives 0.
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
                if ((data[pos + offset] & 128) != 0) {
                    // A lead byte with its top bit set reads as three bytes when bit 5 is also
                    // set, otherwise as two. For example, 0xC3 0xA9 gives (0x03<<6)+0x29 = 0xE9.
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
        // The first decoded character is left out of the result, so the string starts from the
        // second character.
        return new String(chars, 1, index);
    }

    public static int readInt(byte[] data) {
        // Big-endian: 0x00, 0x00, 0x01, 0x2C gives 300.
        return (((data[0] << 24) | (data[1] << 16)) | (data[2] << 8)) | (data[3] & 255);
    }

}
