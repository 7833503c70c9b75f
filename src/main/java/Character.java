import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Character {

    int attack;
    int defense;
    int speed;
    int accuracy;
    int range;
    int health;
    int mana;
    int level;
    int experience;
    int ownerId;
    String imagePath;
    byte typeId;
    int dataOffset;
    boolean active;
    boolean hitEnabled;
    public static final byte UNIT = 1;
    int width;
    int height;
    int spriteOffsetX;
    int spriteOffsetY;
    int moveStep;
    public boolean flagged;
    String spritePath;
    String label;
    String caption;
    int moveY;
    int moveX;
    int hitX;
    int hitY;
    int posX;
    int posY;
    int spawnZ;
    byte animState;
    Image[] frames;
    int hitboxX;
    int hitboxY;
    int hitboxWidth;
    int hitboxHeight;
    int tick;
    int idleTick;
    int lastScreenX;
    int lastScreenY;
    int knockback;
    int flashTimer;
    boolean hasImage;
    int duration;
    Image currentImage;
    public int frameIndex = 0;
    public static int altBaseX = 40;
    public static int baseX = 120;
    public static int baseY = 100;
    public static int altBaseY = 60;
    public byte[] directionPair = new byte[2];
    public boolean onRightSide = false;
    public boolean showBadge = false;
    public int badgeTick;
    public boolean selected;
    public int elevation = 0;
    public boolean showIcon;
    public byte iconTimer;
    public boolean flipped;
    public Image shadow;
    public int maxHp;
    public boolean hideSprite;
    public int reserve;
    public int xOffset;
    String typeName; // from GameScreen.typeNames[]

    /**
     * Reads one record of unit stats from levelDataF. Records are recordSize bytes each, after a
     * two-byte header; type 3 with recordSize 40 starts at offset 122.
     */
    public Character(int typeIndex, int ownerId) {
        this.ownerId = ownerId;
        typeId = (byte) typeIndex;
        typeName = GameScreen.typeNames[typeId];
        dataOffset = 2 + typeId * GameScreen.recordSize;
        // The first short of each record is skipped.
        readShort();
        // Eighteen shorts (36 bytes) are read in this fixed order, so the record layout must
        // follow it.
        attack = readShort();
        defense   = readShort();
        speed = defense;
        accuracy = readShort();
        range = readShort();
        health = readShort();
        mana = readShort();
        level = readShort();
        experience = readShort();
        width = readShort();
        height = readShort();
        spriteOffsetX = readShort();
        spriteOffsetY = readShort();
        moveStep = readShort();
        hitboxX = readShort();
        hitboxY = readShort();
        hitboxWidth = readShort();
        hitboxHeight = readShort();
        spritePath = new StringBuffer().append("/").append(GameScreen.typeFiles[typeId]).toString();
        ResourceLoader loader;
        // The sprite comes from resourceLoader when that loader indexes the path, otherwise from
        // altLoader.
        if (GameScreen.resourceLoader.indexOf(spritePath) >= 0) {
            loader = GameScreen.resourceLoader;
        } else {
            loader = GameScreen.altLoader;
        }
        // frames needs at least six images, because right-side drawing cycles slots 3 to 5.
        frames = GameScreen.loadFrames(loader, spritePath, width, height);
        resetState();
    }

    /**
     * animState 7 selects slots 0 to 2. directionPair is left as it was.
     */
    public void resetState() {
        moveX = 0;
        moveY = 0;
        posY = 0;
        posX = 0;
        animState = 7;
        hitEnabled = true;
        active = true;
    }

    public void drawCharacter(Graphics graphics, int offsetX, int offsetY) {
        int frame;
        int hpWidth;
        // tick wraps once past 10000 and grows by frameDelay per draw. idleTick wraps once past
        // 1000.
        if (tick > 10000) {
            tick = 0;
        }
        tick += GameScreen.frameDelay;
        if (idleTick > 1000) {
            idleTick = 0;
        }
        idleTick++;
        graphics.setColor(0);
        // An odd positive knockback is drawn on the opposite side, and the end of this method
        // takes the absolute value and decrements it. Starting at 5, the offsets are -5, +4, -3,
        // +2, -1, 0, a decaying shake.
        if (knockback % 2 == 1) {
            knockback = -knockback;
        }
        if (onRightSide) {
            // A filled ellipse under the hitbox serves as a ground shadow and is raised by
            // elevation.
            graphics.fillArc(baseX + offsetX + knockback + hitboxX, baseY + offsetY + hitboxY + 2 - elevation, hitboxWidth, hitboxHeight, 0, 360);
            frame = idleTick % 3;
            MainCanvas.drawImageAt(graphics, frames[3 + frame], baseX + offsetX + knockback, baseY + offsetY);
            if (showIcon) {
                MainCanvas.drawFilledRegion(graphics, GameScreen.iconColor, baseX + offsetX + knockback, baseY + offsetY, width, height, false);
            }
            if (tick < duration && hasImage) {
                // The effect image shows only while tick < duration, and currentImage must be
                // non-null then. Type 0 draws it left of the unit; type 1 centres it on the unit's
                // top-left point.
                switch (typeId) {
                    case 0:
                        MainCanvas.drawImageAt(graphics, currentImage, baseX + offsetX + knockback - currentImage.getWidth(), baseY + offsetY);
                        break;
                    case 1:
                        MainCanvas.drawImageAt(graphics, currentImage, baseX + offsetX + knockback - currentImage.getWidth() / 2, baseY + offsetY - currentImage.getHeight() / 2);
                        break;
                    case 2: {
                        int midY;
                        int leftX;
                        // Alternates per frameDelay step. Odd steps draw two copies with
                        // transforms 1 and 3; even steps draw a plain copy and a mirrored copy
                        // half the unit's height lower.
                        if (tick / GameScreen.frameDelay % 2 == 1) {
                            MainCanvas.drawSprite(graphics, currentImage, baseX + offsetX + knockback - currentImage.getWidth(), baseY + offsetY, MainCanvas.focusIndex);
                            leftX = baseX + offsetX + knockback;
                            midY = baseY + offsetY;
                            midY -= currentImage.getHeight() / 2;
                            MainCanvas.drawSprite(graphics, currentImage, leftX, midY, MainCanvas.selectedIndex);
                            break;
                        } else {
                            leftX = baseX + offsetX + knockback;
                            leftX -= (currentImage.getWidth() - width) / 2;
                            MainCanvas.drawImageAt(graphics, currentImage, leftX, baseY + offsetY);
                            int lowerY = baseY + offsetY + height / 2;
                            MainCanvas.drawSprite(graphics, currentImage, leftX, lowerY, MainCanvas.borderWidth);
                            break;
                        }
                    }
                }
            }
            MainCanvas.drawImageAt(graphics, GameScreen.overlayImage, baseX + offsetX + (width - GameScreen.overlayImage.getWidth()) / 2, baseY + offsetY - GameScreen.overlayImage.getHeight());
            // Widths scale to 18 pixels: 30 of 60 gives 9, and the black cover is then 9 wide,
            // starting 10 pixels in. hpMax, energyMax and chargeMax must be non-zero.
            hpWidth = GameScreen.hpCurrent[typeId] * 18 / GameScreen.hpMax[typeId];
            int energyWidth = GameScreen.energyCurrent[typeId] * 18 / GameScreen.energyMax[typeId];
            int chargeWidth = GameScreen.chargeCurrent[typeId] * 18 / GameScreen.chargeMax[typeId];
            // cover the empty part of each 18-pixel bar
            graphics.fillRect(baseX + offsetX + (width - GameScreen.overlayImage.getWidth()) / 2 + 1 + hpWidth, baseY + offsetY - GameScreen.overlayImage.getHeight() + 1, 18 - hpWidth, 2);
            graphics.fillRect(baseX + offsetX + (width - GameScreen.overlayImage.getWidth()) / 2 + 1 + energyWidth, baseY + offsetY - GameScreen.overlayImage.getHeight() + 4, 18 - energyWidth, 2);
            graphics.fillRect(baseX + offsetX + (width - GameScreen.overlayImage.getWidth()) / 2 + 1 + chargeWidth, baseY + offsetY - GameScreen.overlayImage.getHeight() + 7, 18 - chargeWidth, 2);
            if (showBadge) {
                badgeTick++;
                if (badgeTick > 1000) {
                    badgeTick = 0;
                }
                if (!GameScreen.gcPending && !GameScreen.endingShown) {
                    // The badge bobs 2 pixels on every other draw and is hidden while gcPending or
                    // endingShown.
                    MainCanvas.drawImageAt(graphics, GameScreen.cursorImage, baseX + offsetX + (width - GameScreen.cursorImage.getWidth()) / 2, baseY + offsetY - GameScreen.cursorImage.getHeight() - GameScreen.overlayImage.getHeight() - 2 + 2 * (badgeTick % 2));
                }
            }
        } else {
            graphics.fillArc(altBaseX + offsetX + knockback + hitboxX, altBaseY + offsetY + hitboxY + 2 - elevation, hitboxWidth, hitboxHeight - 2, 0, 360);
            if (showIcon) {
                MainCanvas.drawFilledRegion(graphics, GameScreen.iconColorAlt, altBaseX + offsetX + knockback, altBaseY + offsetY, width, height, false);
            } else {
                // The sprite rises on alternate runs of four draws by a random 1 to 5 pixels;
                // frameIndex picks a fixed frame.
                frame = idleTick / 4 % 2;
                int bounce = Math.abs(GameScreen.random.nextInt() % 5) + 1;
                MainCanvas.drawImageAt(graphics, frames[frameIndex], altBaseX + offsetX + knockback, altBaseY + offsetY - frame * bounce);
            }
            if (showBadge) {
                badgeTick++;
                if (badgeTick > 1000) {
                    badgeTick = 0;
                }
                MainCanvas.drawImageAt(graphics, GameScreen.cursorImage, altBaseX + offsetX + (width - GameScreen.cursorImage.getWidth()) / 2, altBaseY + offsetY - GameScreen.cursorImage.getHeight() - 2 + 2 * (badgeTick % 2));
            }
        }
        // Once knockback reaches 0 it stays there until applyKnockback.
        if (Math.abs(knockback) <= 0) {
            return;
        }
        knockback = Math.abs(knockback);
        knockback--;
    }

    /**
     * A new hit is ignored while a shake is still running.
     */
    public void applyKnockback(int amount) {
        if (knockback <= 0) {
            knockback = amount;
        }
    }

    public void drawOnMap(Graphics graphics, int screenX, int screenY) {
        int frameStep;
        if (tick > 9999) {
            tick = 0;
        }
        if (lastScreenX != posX || lastScreenY != posY) {
            tick += GameScreen.frameDelay;
        }
        int drawX = posX + screenX + hitboxX;
        int drawY = posY + screenY + hitboxY;
        graphics.setColor(0);
        graphics.fillArc(drawX, drawY + 2, hitboxWidth, hitboxHeight - 2, 0, 360);
        int flickerOffset = 0;
        // Only types with sprite offsets 4 and 1 jitter by one pixel, and only while active in
        // game state 11.
        if (active && spriteOffsetX == 4 && spriteOffsetY == 1 && GameScreen.gameState == 11) {
            flickerOffset = tick % 2;
        }
        if (tick < duration && hasImage) {
            MainCanvas.drawImageAt(graphics, currentImage, posX + screenX, posY + screenY - flickerOffset);
        }
        else {
            clearImage();
            frameStep = 0;
            if (lastScreenX != posX || lastScreenY != posY) {
                frameStep = tick % 3;
            }
            int frameSlot = 0;
            int transform = 0;
            if (!flipped) {
                // States 5 and 6 use slots 3 to 5, and states 7 and 8 use slots 0 to 2; 6 and 8
                // are mirrored with transform 2. Any other state draws slot 0.
                switch (animState) {
                    case 5:
                        frameSlot = 3 + frameStep;
                        break;
                    case 6:
                        frameSlot = 3 + frameStep;
                        transform = MainCanvas.borderWidth;
                        break;
                    case 7:
                        frameSlot = 0 + frameStep;
                        break;
                    case 8:
                        frameSlot = 0 + frameStep;
                        transform = MainCanvas.borderWidth;
                        break;
                }
            } else {
                // A flipped unit uses one fixed slot per state, from 0 to 3.
                switch (animState) {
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
            // Clamps to the last frame for short strips. An empty frames array would still fail
            // here.
            if (frameSlot >= frames.length) {
                frameSlot = frames.length - 1;
            }
            if (!hideSprite) {
                MainCanvas.drawSprite(graphics, frames[frameSlot], posX + screenX, posY + screenY - flickerOffset, transform);
            }
            // iconTimer -1 keeps the badge up indefinitely; a positive value counts down by one
            // per draw.
            if (iconTimer > 0 || iconTimer == -1) {
                int badgeWidth = GameScreen.backgroundImage2.getWidth();
                int badgeHeight = GameScreen.backgroundImage2.getHeight();
                int badgeX = posX + screenX + width / 2 - badgeWidth / 2;
                int badgeY = posY + screenY - flickerOffset - 2 - badgeHeight;
                // With the sprite hidden, the badge is centred on the unit's position instead of
                // sitting above it.
                if (hideSprite) {
                    badgeX = posX + screenX - badgeWidth / 2;
                    badgeY = posY + screenY - flickerOffset + badgeHeight / 2;
                }
                MainCanvas.drawSprite(graphics, GameScreen.backgroundImage2, badgeX, badgeY, 0);
                if (iconTimer > 0) {
                    iconTimer = (byte) (iconTimer - 1);
                    if (iconTimer < 0) {
                        iconTimer = 0;
                    }
                }
            }
        }
        lastScreenX = screenX;
        lastScreenY = screenY;
    }

    /**
     * Bounds are checked before moving, so a unit can pass minX, maxX, minY or maxY by one step.
     * Directions 1 and 3 move half a step: moveStep 5 moves 2, and moveStep 1 does not move at
     * all.
     */
    public void stepMove(int direction, int minY, int minX, int maxY, int maxX) {
        int step = moveStep;
        switch (direction) {
            case 1:
                if(moveX > minX) {
                    moveX -= step/2;
                    stepInDirection(direction);
                }
                break;
            case 2:
                if(moveY < maxY) {
                    moveY += moveStep;
                    stepInDirection(direction);
                }
                break;
            case 3:
                if(moveX < maxX) {
                    moveX += step/2;
                    stepInDirection(direction);
                }
                break;
            case 4:
                if(moveY > minY) {
                    moveY -= moveStep;
                    stepInDirection(direction);
                }
                break;
        }
    }

    /**
     * Directions 1 and 3 change posY by half a step, and 2 and 4 change posX by a whole step. Each
     * call also advances tick.
     */
    public void stepInDirection(int direction) {
        tick++;
        int step = moveStep;
        switch (direction) {
            case 1:
                posY -= step/2;
                break;
            case 2:
                posX += moveStep;
                break;
            case 3:
                posY += step/2;
                break;
            case 4:
                posX -= moveStep;
                break;
        }
    }

    public boolean containsPoint(int px, int py) {
        if (hitEnabled) {
            // Edges are inclusive, so a hitbox of width 10 accepts 11 columns. When hits are
            // disabled, nothing matches.
            if (px >= posX + hitboxX && py >= posY + hitboxY && px <= posX + hitboxX + hitboxWidth && py <= posY + hitboxY + hitboxHeight) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Only states 5 to 8 set directionPair; states 1 to 4 leave it unchanged, and other values
     * change nothing.
     */
    public void setAnimState(int state) {
        switch (state) {
            case 1:
                animState = 1;
                return;
            case 2:
                animState = 2;
                return;
            case 3:
                animState = 3;
                return;
            case 4:
                animState = 4;
                return;
            case 5:
                animState = 5;
                directionPair[0] = 1;
                directionPair[1] = 4;
                return;
            case 6:
                animState = 6;
                directionPair[0] = 1;
                directionPair[1] = 2;
                return;
            case 7:
                animState = 7;
                directionPair[0] = 3;
                directionPair[1] = 4;
                return;
            case 8:
                animState = 8;
                directionPair[0] = 3;
                directionPair[1] = 2;
                return;
            default:
                return;
        }
    }

    public void setDirection(int direction) {
        // Each direction selects the opposite-facing state: 1 gives 3, 5 gives 8, and so on.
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
                // These writes must follow setAnimState, which sets the pair for the chosen state.
                // The final pair is the one belonging to the direction number itself.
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

    public void clearImage() {
        currentImage = null;
        hasImage = false;
    }

    public void loadFrame(int mode, int durationTicks) {
        // Only mode 0 loads an image, trying altLoader before resourceLoader. Other modes keep the
        // previous image, duration and tick but still set hasImage.
        switch (mode) {
            case 0:
                currentImage = GameScreen.altLoader.loadImage(imagePath);
                if (currentImage == null) {
                    currentImage = GameScreen.resourceLoader.loadImage(imagePath);
                }
                duration = durationTicks;
                // Resetting tick starts the durationTicks window during which the image is drawn.
                tick = 0;
                break;
        }
        hasImage = true;
    }

    /**
     * Big-endian and unsigned: bytes 0x01, 0x2C give 300. Stats therefore range from 0 to 65535
     * and are never negative.
     */
    public int readShort() {
        byte high = GameScreen.levelDataF[dataOffset];
        dataOffset++;
        byte low = GameScreen.levelDataF[dataOffset];
        dataOffset++;
        return (high & 0xFF) << 8 | (low & 0xFF);
    }
}
