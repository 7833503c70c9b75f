/*
 * Models one unit: its stats come from a fixed-size record in GameCanvas.spriteData, its sprite
 * frames from a ResourceLoader, and the rest is position, facing and animation state.
 * drawCharacter paints it in battle at the party or enemy base position with shadow, action
 * overlay, gauges and badge, while draw paints it on the map shifted by the scroll offsets.
 * moveWithin and stepInDirection move it, and setAnimState and faceOpposite set its facing. tick
 * is shared: both draw methods and stepInDirection advance it, and playAction resets it so the
 * overlay image shows until tick reaches duration.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor {

    int power;
    int hp;
    int skillPoints;
    int actionSpeed;
    int maxAction;
    int skillType;
    int attack;
    int defense;
    int id;
    String imagePath;
    byte roleIndex;
    byte kind;
    int dataOffset;
    boolean active;
    boolean hitEnabled;
    public static final byte UNIT = 1;
    int width;
    int height;
    int spriteOffsetX;
    int spriteOffsetY;
    int speed;
    public boolean hostile;
    String imageName;
    String script;
    int screenX;
    int screenY;
    int targetX;
    int targetY;
    int x;
    int y;
    int spawnZ;
    byte direction;
    /**
     * Frames cut from the sprite sheet at width by height. draw uses slots 0 to 5 (0 to 3 when
     * flipped) and clamps to the array, while drawCharacter uses slots 3 to 5 for the party and
     * frameIndex for enemies without clamping, so a party sheet needs at least six frames.
     */
    Image[] frames;
    int boxX;
    int boxY;
    int boxWidth;
    int boxHeight;
    int tick;
    int idleTick;
    int lastScrollX;
    int lastScrollY;
    /**
     * Shake offset in pixels: drawCharacter negates odd values before drawing and shrinks the
     * magnitude by one per call until it reaches zero.
     */
    int knockback;
    int flashTimer;
    boolean hasImage;
    int duration;
    Image currentImage;
    public int frameIndex = 0;
    /**
     * Top-left battle positions: enemies are drawn from enemyBaseX, enemyBaseY and the party from
     * partyBaseX, partyBaseY, each plus the offsets passed to drawCharacter.
     */
    public static int enemyBaseX = 40;
    public static int partyBaseX = 120;
    public static int partyBaseY = 100;
    public static int enemyBaseY = 60;
    /**
     * The two cardinal directions (1 up, 2 right, 3 down, 4 left, as stepInDirection moves them)
     * that make up a diagonal facing; setAnimState fills it for directions 5 to 8.
     */
    public byte[] directionPair = new byte[2];
    public boolean onRightSide = false;
    public boolean showBadge = false;
    public int badgeTick;
    public boolean selected;
    public int elevation = 0;
    public boolean highlighted;
    /**
     * Popup icon counter for draw: positive values count down by one on each draw call that paints
     * the walk frame, -1 keeps the icon shown, and 0 hides it.
     */
    public byte iconTimer;
    public boolean flipped;
    public Image shadow;
    public int maxHp;
    public boolean hideSprite;
    public int reserve;
    public int xOffset;
    String name; // from GameCanvas.spriteNames[]; script L renames it
    String winScript;
    public boolean isDead;
    public boolean controlled;
    public boolean moving;
    public boolean inParty;
    public boolean interactive;
    /** paint draws a map entity only while this is true. */
    public boolean visible = true;
    public boolean placed;
    public boolean queued;
    public boolean ready;
    public int stepCounter;
    public int stepInterval;
    public int stepCount;
    public int actionDelay;

    /**
     * Reads one record of unit stats from spriteData. Records are spriteRecordSize bytes each, after a
     * two-byte header; type 3 with spriteRecordSize 36 starts at offset 110.
     */
    public Actor(int typeIndex, int entityId) {
        this.id = entityId;
        roleIndex = (byte) typeIndex;
        name = GameCanvas.spriteNames[roleIndex];
        dataOffset = 2 + roleIndex * GameCanvas.spriteRecordSize;
        // The first short of each record is the kind: the map ages out kinds 5 and 6 (bombs).
        kind = (byte) readShort();
        // Eighteen shorts (36 bytes) are read in this fixed order, so the record layout must
        // follow it. GameCanvas.loadGame reads the hero rows' columns 2 to 8 with readUnitStat in the
        // same meaning: hp 2, mp 3, action speed 4, action threshold 5, attack 7, defense 8.
        power = readShort();
        hp   = readShort();
        maxHp = hp;
        skillPoints = readShort();
        actionSpeed = readShort();
        maxAction = readShort();
        skillType = readShort();
        attack = readShort();
        defense = readShort();
        width = readShort();
        height = readShort();
        spriteOffsetX = readShort();
        spriteOffsetY = readShort();
        speed = readShort();
        boxX = readShort();
        boxY = readShort();
        boxWidth = readShort();
        boxHeight = readShort();
        // The path is the entry from spriteImageNames with a leading slash, and the same string is
        // used to probe resourceLoader below.
        imageName = new StringBuffer().append("/").append(GameCanvas.spriteImageNames[roleIndex]).toString();
        ResourceLoader loader;
        // The sprite comes from resourceLoader when that loader indexes the path, otherwise from
        // commonLoader.
        if (GameCanvas.resourceLoader.indexOf(imageName) >= 0) {
            loader = GameCanvas.resourceLoader;
        } else {
            loader = GameCanvas.commonLoader;
        }
        // frames is cut at width by height, so those shorts must already be read; resetState then
        // zeroes the position and sets the default facing.
        frames = GameCanvas.loadCachedImages(loader, imageName, width, height);
        resetState();
    }

    /**
     * direction 7 selects slots 0 to 2. directionPair is left as it was.
     */
    public void resetState() {
        screenY = 0;
        screenX = 0;
        y = 0;
        x = 0;
        direction = 7;
        hitEnabled = true;
        active = true;
    }

    /**
     * Paints the unit in battle. Party members (onRightSide) show a three-frame idle loop, an
     * action overlay, hp, mp and action gauges and an optional badge; enemies show
     * frames[frameIndex] with a random hop, or only a highlight block. The knockback shake is
     * applied to every part except the gauges and badges.
     */
    public void drawCharacter(Graphics graphics, int offsetX, int offsetY) {
        int frame;
        int hpWidth;
        // tick is reset above 10000 and then grows by frameDelay per call, so overlay durations
        // are in frameDelay units; idleTick counts calls and drives the idle frames.
        if (tick > 10000) {
            tick = 0;
        }
        tick += GameCanvas.frameDelay;
        if (idleTick > 1000) {
            idleTick = 0;
        }
        idleTick++;
        graphics.setColor(0);
        // Odd values are negated here and the end of the method takes the absolute value minus
        // one, so the offset alternates sides while shrinking: applyKnockback(5) gives offsets -5,
        // 4, -3, 2, -1 on successive calls, then 0.
        if (knockback % 2 == 1) {
            knockback = -knockback;
        }
        if (onRightSide) {
            graphics.fillArc(partyBaseX + offsetX + knockback + boxX, partyBaseY + offsetY + boxY + 2 - elevation, boxWidth, boxHeight, 0, 360);
            // The party idle loop cycles frames[3], frames[4], frames[5] on successive calls.
            frame = idleTick % 3;
            BaseCanvas.drawImageAt(graphics, frames[3 + frame], partyBaseX + offsetX + knockback, partyBaseY + offsetY);
            // For the party the highlight is painted over the sprite; for enemies it replaces the
            // sprite.
            if (highlighted) {
                BaseCanvas.drawFilledRegion(graphics, GameCanvas.partyHighlightColor, partyBaseX + offsetX + knockback, partyBaseY + offsetY, width, height, false);
            }
            // Overlay placement depends on roleIndex: 0 puts it left of the unit, 1 centers it on
            // the unit's top-left corner, 2 alternates two layouts, and any other role shows no
            // overlay.
            if (tick < duration && hasImage) {
                switch (roleIndex) {
                    case 0:
                        BaseCanvas.drawImageAt(graphics, currentImage, partyBaseX + offsetX + knockback - currentImage.getWidth(), partyBaseY + offsetY);
                        break;
                    case 1:
                        BaseCanvas.drawImageAt(graphics, currentImage, partyBaseX + offsetX + knockback - currentImage.getWidth() / 2, partyBaseY + offsetY - currentImage.getHeight() / 2);
                        break;
                    case 2: {
                        int midY;
                        int leftX;
                        // Role 2 switches layout whenever tick / frameDelay changes parity: odd
                        // draws a FLIP_Y copy to the left and a FLIP_XY copy raised by half the
                        // image height; even centers the image on the unit width and adds a FLIP_X
                        // copy half the unit height lower.
                        if (tick / GameCanvas.frameDelay % 2 == 1) {
                            BaseCanvas.drawImageTransformed(graphics, currentImage, partyBaseX + offsetX + knockback - currentImage.getWidth(), partyBaseY + offsetY, BaseCanvas.FLIP_Y);
                            leftX = partyBaseX + offsetX + knockback;
                            midY = partyBaseY + offsetY;
                            midY -= currentImage.getHeight() / 2;
                            BaseCanvas.drawImageTransformed(graphics, currentImage, leftX, midY, BaseCanvas.FLIP_XY);
                            break;
                        } else {
                            leftX = partyBaseX + offsetX + knockback;
                            leftX -= (currentImage.getWidth() - width) / 2;
                            BaseCanvas.drawImageAt(graphics, currentImage, leftX, partyBaseY + offsetY);
                            int lowerY = partyBaseY + offsetY + height / 2;
                            BaseCanvas.drawImageTransformed(graphics, currentImage, leftX, lowerY, BaseCanvas.FLIP_X);
                            break;
                        }
                    }
                }
            }
            // The gauge frame is centered above the unit; the three bars start one pixel in, at
            // rows 1, 4 and 7 of it, each 2 pixels high.
            BaseCanvas.drawImageAt(graphics, GameCanvas.gaugeImage, partyBaseX + offsetX + (width - GameCanvas.gaugeImage.getWidth()) / 2, partyBaseY + offsetY - GameCanvas.gaugeImage.getHeight());
            // Widths scale to 18 pixels: 30 of 60 gives 9, and the black cover is then 9 wide,
            // starting 10 pixels in. maxHp, maxMp and actionThreshold must be non-zero.
            hpWidth = GameCanvas.currentHp[roleIndex] * 18 / GameCanvas.maxHp[roleIndex];
            int energyWidth = GameCanvas.currentMp[roleIndex] * 18 / GameCanvas.maxMp[roleIndex];
            int chargeWidth = GameCanvas.heroActionGauge[roleIndex] * 18 / GameCanvas.actionThreshold[roleIndex];
            // cover the empty part of each 18-pixel bar
            graphics.fillRect(partyBaseX + offsetX + (width - GameCanvas.gaugeImage.getWidth()) / 2 + 1 + hpWidth, partyBaseY + offsetY - GameCanvas.gaugeImage.getHeight() + 1, 18 - hpWidth, 2);
            graphics.fillRect(partyBaseX + offsetX + (width - GameCanvas.gaugeImage.getWidth()) / 2 + 1 + energyWidth, partyBaseY + offsetY - GameCanvas.gaugeImage.getHeight() + 4, 18 - energyWidth, 2);
            graphics.fillRect(partyBaseX + offsetX + (width - GameCanvas.gaugeImage.getWidth()) / 2 + 1 + chargeWidth, partyBaseY + offsetY - GameCanvas.gaugeImage.getHeight() + 7, 18 - chargeWidth, 2);
            if (showBadge) {
                badgeTick++;
                if (badgeTick > 1000) {
                    badgeTick = 0;
                }
                if (!GameCanvas.enemyDashing && !GameCanvas.isEnemyAttack) {
                    // The badge bobs 2 pixels on every other draw and is hidden while enemyDashing or
                    // isEnemyAttack.
                    BaseCanvas.drawImageAt(graphics, GameCanvas.adIcon, partyBaseX + offsetX + (width - GameCanvas.adIcon.getWidth()) / 2, partyBaseY + offsetY - GameCanvas.adIcon.getHeight() - GameCanvas.gaugeImage.getHeight() - 2 + 2 * (badgeTick % 2));
                }
            }
        } else {
            // The enemy shadow ellipse is 2 pixels shorter than the party's.
            graphics.fillArc(enemyBaseX + offsetX + knockback + boxX, enemyBaseY + offsetY + boxY + 2 - elevation, boxWidth, boxHeight - 2, 0, 360);
            if (highlighted) {
                BaseCanvas.drawFilledRegion(graphics, GameCanvas.enemyHighlightColor, enemyBaseX + offsetX + knockback, enemyBaseY + offsetY, width, height, false);
            } else {
                // frame is 0 for four calls and 1 for the next four; while it is 1 the sprite is
                // lifted by a fresh random 1 to 5 pixels on each call, since the absolute
                // remainder of nextInt by 5 is 0 to 4.
                frame = idleTick / 4 % 2;
                int bounce = Math.abs(GameCanvas.random.nextInt() % 5) + 1;
                BaseCanvas.drawImageAt(graphics, frames[frameIndex], enemyBaseX + offsetX + knockback, enemyBaseY + offsetY - frame * bounce);
            }
            if (showBadge) {
                badgeTick++;
                if (badgeTick > 1000) {
                    badgeTick = 0;
                }
                // Unlike the party badge, this one is drawn regardless of enemyDashing and
                // isEnemyAttack.
                BaseCanvas.drawImageAt(graphics, GameCanvas.adIcon, enemyBaseX + offsetX + (width - GameCanvas.adIcon.getWidth()) / 2, enemyBaseY + offsetY - GameCanvas.adIcon.getHeight() - 2 + 2 * (badgeTick % 2));
            }
        }
        if (Math.abs(knockback) <= 0) {
            return;
        }
        knockback = Math.abs(knockback);
        knockback--;
    }

    /**
     * A new amount is taken only after the previous shake has run down to zero, so repeated hits
     * do not restart it.
     */
    public void applyKnockback(int amount) {
        if (knockback <= 0) {
            knockback = amount;
        }
    }

    /**
     * Paints the unit on the map at x, y plus the scroll offsets: a shadow ellipse, then either
     * the playAction overlay or the walk frame for the facing with the popup icon, and last it
     * stores the scroll values.
     */
    public void draw(Graphics graphics, int scrollX, int scrollY) {
        int frameStep;
        if (tick > 9999) {
            tick = 0;
        }
        // tick advances by frameDelay only while the stored lastScrollX or lastScrollY differs
        // from x or y; the same test below chooses an animated walk step, otherwise step 0 is
        // held.
        if (lastScrollX != x || lastScrollY != y) {
            tick += GameCanvas.frameDelay;
        }
        int drawX = x + scrollX + boxX;
        int drawY = y + scrollY + boxY;
        graphics.setColor(0);
        graphics.fillArc(drawX, drawY + 2, boxWidth, boxHeight - 2, 0, 360);
        int flickerOffset = 0;
        // Units with spriteOffsetX 4 and spriteOffsetY 1 bob one pixel up on odd ticks, only while
        // active and in map mode.
        if (active && spriteOffsetX == 4 && spriteOffsetY == 1 && GameCanvas.gameMode == GameCanvas.MODE_MAP) {
            flickerOffset = tick % 2;
        }
        // While the overlay runs, neither walk frame nor popup icon is drawn; once tick reaches
        // duration the overlay is cleared.
        if (tick < duration && hasImage) {
            BaseCanvas.drawImageAt(graphics, currentImage, x + scrollX, y + scrollY - flickerOffset);
        }
        else {
            clearImage();
            frameStep = 0;
            if (lastScrollX != x || lastScrollY != y) {
                frameStep = tick % 3;
            }
            int frameSlot = 0;
            int transform = 0;
            // Unflipped sheets: directions 5 and 6 use slots 3 to 5, 7 and 8 use slots 0 to 2, and
            // 6 and 8 are mirrored. Directions 1 to 4 and others keep slot 0 unmirrored. Example:
            // direction 6, tick 7 while moving gives slot 3 + 7 % 3 = 4, mirrored.
            if (!flipped) {
                switch (direction) {
                    case 5:
                        frameSlot = 3 + frameStep;
                        break;
                    case 6:
                        frameSlot = 3 + frameStep;
                        transform = BaseCanvas.FLIP_X;
                        break;
                    case 7:
                        frameSlot = 0 + frameStep;
                        break;
                    case 8:
                        frameSlot = 0 + frameStep;
                        transform = BaseCanvas.FLIP_X;
                        break;
                }
            } else {
                switch (direction) {
                    case 5:
                        frameSlot = 0;
                        break;
                    case 6:
                        frameSlot = 1;
                        break;
                    case 7:
                        frameSlot = 2;
                        break;
                    case 8:
                        frameSlot = 3;
                        break;
                }
            }
            // A sheet with fewer frames than the chosen slot falls back to its last frame.
            if (frameSlot >= frames.length) {
                frameSlot = frames.length - 1;
            }
            if (!hideSprite) {
                BaseCanvas.drawImageTransformed(graphics, frames[frameSlot], x + scrollX, y + scrollY - flickerOffset, transform);
            }
            // The icon is centered above the sprite, 2 pixels clear of it; with hideSprite it is
            // centered on x and placed half its height below y.
            if (iconTimer > 0 || iconTimer == -1) {
                int badgeWidth = GameCanvas.popupImage.getWidth();
                int badgeHeight = GameCanvas.popupImage.getHeight();
                int badgeX = x + scrollX + width / 2 - badgeWidth / 2;
                int badgeY = y + scrollY - flickerOffset - 2 - badgeHeight;
                if (hideSprite) {
                    badgeX = x + scrollX - badgeWidth / 2;
                    badgeY = y + scrollY - flickerOffset + badgeHeight / 2;
                }
                BaseCanvas.drawImageTransformed(graphics, GameCanvas.popupImage, badgeX, badgeY, 0);
                if (iconTimer > 0) {
                    iconTimer = (byte) (iconTimer - 1);
                    if (iconTimer < 0) {
                        iconTimer = 0;
                    }
                }
            }
        }
        // Kept for the movement test on the next call.
        lastScrollX = scrollX;
        lastScrollY = scrollY;
    }

    /**
     * Bounds are checked before moving, so a unit can pass minX, maxX, minY or maxY by one step.
     * Directions 1 and 3 move half a step: speed 5 moves 2, and speed 1 does not move at
     * all.
     */
    public void moveWithin(int direction, int minX, int minY, int maxX, int maxY) {
        // screenX, screenY and x, y change by the same amount, so screen and map position stay in
        // step; directions outside 1 to 4 do nothing. Example: speed 6, direction 2 with screenX
        // below maxX adds 6 to screenX and to x, and 1 to tick.
        switch (direction) {
            case 1:
                if(screenY > minY) {
                    screenY -= speed/2;
                    stepInDirection(direction);
                }
                break;
            case 2:
                if(screenX < maxX) {
                    screenX += speed;
                    stepInDirection(direction);
                }
                break;
            case 3:
                if(screenY < maxY) {
                    screenY += speed/2;
                    stepInDirection(direction);
                }
                break;
            case 4:
                if(screenX > minX) {
                    screenX -= speed;
                    stepInDirection(direction);
                }
                break;
        }
    }

    /**
     * Directions 1 and 3 change y by half a step, and 2 and 4 change x by a whole step. Each
     * call also advances tick.
     */
    public void stepInDirection(int direction) {
        // tick rises by one even for directions outside 1 to 4.
        tick++;
        switch (direction) {
            case 1:
                y -= speed/2;
                break;
            case 2:
                x += speed;
                break;
            case 3:
                y += speed/2;
                break;
            case 4:
                x -= speed;
                break;
        }
    }

    /**
     * Inclusive test against the collision box at x + boxX, y + boxY: with x 10, boxX 2 and
     * boxWidth 8, px 12 to 20 hit. Always false while hitEnabled is false; resetState turns it
     * back on.
     */
    public boolean contains(int px, int py) {
        if (hitEnabled) {
            if (px >= x + boxX && py >= y + boxY && px <= x + boxX + boxWidth && py <= y + boxY + boxHeight) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * States 1 to 4 set only direction and leave directionPair from the last diagonal; 5 to 8 also
     * store their components: 5 up-left (1, 4), 6 up-right (1, 2), 7 down-left (3, 4), 8
     * down-right (3, 2). Other values change nothing.
     */
    public void setAnimState(int state) {
        switch (state) {
            case 1:
                direction = 1;
                return;
            case 2:
                direction = 2;
                return;
            case 3:
                direction = 3;
                return;
            case 4:
                direction = 4;
                return;
            case 5:
                direction = 5;
                directionPair[0] = 1;
                directionPair[1] = 4;
                return;
            case 6:
                direction = 6;
                directionPair[0] = 1;
                directionPair[1] = 2;
                return;
            case 7:
                direction = 7;
                directionPair[0] = 3;
                directionPair[1] = 4;
                return;
            case 8:
                direction = 8;
                directionPair[0] = 3;
                directionPair[1] = 2;
                return;
            default:
                return;
        }
    }

    /**
     * Swaps 1 with 3, 2 with 4, 5 with 8 and 6 with 7. For diagonals directionPair is then
     * overwritten with the pair of the given direction, so faceOpposite(5) leaves direction 8 with
     * directionPair 1, 4.
     */
    public void faceOpposite(int direction) {
        switch (direction) {
            case 1:
                setAnimState(3);
                return;
            case 2:
                setAnimState(4);
                return;
            case 3:
                setAnimState(1);
                return;
            case 4:
                setAnimState(2);
                return;
            case 5:
                setAnimState(8);
                directionPair[0] = 1;
                directionPair[1] = 4;
                return;
            case 6:
                setAnimState(7);
                directionPair[0] = 1;
                directionPair[1] = 2;
                return;
            case 7:
                setAnimState(6);
                directionPair[0] = 3;
                directionPair[1] = 4;
                return;
            case 8:
                setAnimState(5);
                directionPair[0] = 3;
                directionPair[1] = 2;
                return;
            default:
                return;
        }
    }

    /**
     * After this both draw methods skip the overlay until playAction mode 0 loads a new image.
     */
    public void clearImage() {
        currentImage = null;
        hasImage = false;
    }

    /**
     * durationTicks is compared with tick, which drawCharacter advances by frameDelay per call and
     * draw by frameDelay per call while its movement test holds, so it is measured in those units.
     */
    public void playAction(int mode, int durationTicks) {
        // Only mode 0 loads an image, trying commonLoader before resourceLoader. Other modes keep
        // the previous image, duration and tick but still set hasImage.
        switch (mode) {
            case 0:
                currentImage = GameCanvas.commonLoader.loadImage(imagePath);
                if (currentImage == null) {
                    currentImage = GameCanvas.resourceLoader.loadImage(imagePath);
                }
                duration = durationTicks;
                tick = 0;
                break;
        }
        hasImage = true;
    }

    /**
     * Reads a big-endian unsigned 16-bit value and advances dataOffset by two: bytes 0x01, 0x2C
     * give 300. Results range from 0 to 65535, so no field read this way is negative.
     */
    public int readShort() {
        byte high = GameCanvas.spriteData[dataOffset];
        dataOffset++;
        byte low = GameCanvas.spriteData[dataOffset];
        dataOffset++;
        return (high & 0xFF) << 8 | (low & 0xFF);
    }
}
