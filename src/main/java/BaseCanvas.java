/*
 * Static drawing helpers and key-code constants for the game's canvases; paint itself draws
 * nothing. drawFilledRegion paints solid color either into GameCanvas.mapImage or onto a Graphics
 * from GameCanvas.screenPixels, a shared buffer it refills through fillRun100 and fillRun10 only
 * when the color differs from screenPixelsColor. The image helpers draw digit strips through
 * clipping, place images top-left or through a one-frame Sprite with a transform, flip or rotate
 * pixel data, and cut sprite sheets into frames with cropImage, which turns opaque white
 * transparent.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class BaseCanvas extends Canvas {

    public static int panelX;
    public static int panelY;
    public static int screenWidth;
    public static int screenHeight;
    public static int margin = 15;
    public static int scrollOffset;
    public static int frameTick;
    public static int lineHeight = 15;
    static final int menuOffset = 20;
    /**
     * Font.getFont(0, 1, 8) is the system face, bold, small size, so smallFont and font are the
     * same font.
     */
    static final Font smallFont = Font.getFont(0, 1, 8);
    static final Font font = Font.getFont(0, 1, 8);
    /**
     * These are not final, and Actor passes FLIP_XY, FLIP_X and FLIP_Y as
     * Sprite transforms, so changing them changes those draws.
     */
    static int buttonCount = 6;
    static int FLIP_XY = 3;
    static int padding = 5;
    static int FLIP_X = 2;
    static int FLIP_Y = 1;
    // key code bytes
    static final byte digit0 = 48;
    static final byte digit1 = 49;
    static final byte digit2 = 50;
    static final byte digit3 = 51;
    static final byte digit4 = 52;
    static final byte digit5 = 53;
    static final byte digit6 = 54;
    static final byte digit7 = 55;
    static final byte digit8 = 56;
    static final byte digit9 = 57;
    static final byte KEY_STAR = 42;
    static final byte keyHash = 35;
    static final byte keyUp = -1;
    static final byte keyDown = -2;
    static final byte keyLeft = -3;
    static final byte keyRight = -4;
    static final byte keyFire = -5;
    static final byte keySoftLeft = -6;
    static final byte keySoftRight = -7;
    static final byte none = -11;

    /**
     * Fills a width by height region with one color, either into mapImage followed by
     * drawRumbledImage, or directly on graphics at x, y. drawRGB runs with alpha processing, so
     * the color's top byte sets its opacity and a color like 0x00RRGGBB draws nothing visible.
     */
    public static void drawFilledRegion(Graphics graphics, int color, int x, int y, int width, int height, boolean intoMapImage) {
        if (intoMapImage) {
            // mapImageFillColor remembers the color last written to mapImage, so the buffer is rebuilt
            // only when the color changes; drawRumbledImage runs either way.
            if (color != MainMidlet.gameScreen.mapImageFillColor) {
                // The first color change only sets mapImageFilled; later changes also mark the map for a
                // full redraw and redraw it before repainting.
                if (GameCanvas.mapImageFilled) {
                    MainMidlet.gameScreen.mapNeedsRedraw = true;
                    MainMidlet.gameScreen.drawMap();
                } else {
                    GameCanvas.mapImageFilled = true;
                }
                int pixelCount = width * height;
                int[] pixels = new int[pixelCount];
                // The first loop writes ten entries per pass (nine p++ inside plus the loop's own)
                // up to roundedCount, and the tail loop writes the rest. Example: 53 pixels take
                // five passes for 50 entries and three tail writes.
                int roundedCount = pixelCount / 10 * 10;
                for (int p = 0; p < roundedCount; p++) {
                    pixels[p++] = pixels[p++] = pixels[p++] = pixels[p++] = color;
                    pixels[p++] = pixels[p++] = pixels[p++] = pixels[p++] = color;
                    pixels[p++] = pixels[p] = color;
                }
                for (int p = roundedCount; p < pixelCount; p++) {
                    pixels[p] = color;
                }
                // The fill is written at mapImage's origin; x and y are not used in this branch.
                GameCanvas.mapImage.getGraphics().drawRGB(pixels, 0, width, 0, 0, width, height, true);
                MainMidlet.gameScreen.mapImageFillColor = color;
            }
            MainMidlet.gameScreen.drawRumbledImage(graphics);
            return;
        }
        int useStripes = 0;
        int quarterHeight = BaseCanvas.screenHeight >> 2;
        // Stripes are used when the region is larger than screenPixels, or when it spans
        // screenWidth columns and is taller than a quarter of the screen height.
        if ((height > quarterHeight && width == screenWidth) || width * height > GameCanvas.screenPixels.length) {
            useStripes = 1;
        }
        // screenPixelsColor holds the color screenPixels was last filled with, so the buffer is
        // refilled only on a color change.
        if (GameCanvas.screenPixelsColor != color) {
            // Only screenWidth * quarterHeight entries are filled, the size of one screen-wide
            // quarter band, so screenPixels must hold at least that. Runs of 1000, 100, 10 and
            // single entries cover it: a total of 1234 takes one pass of 1000, two runs of 100,
            // three runs of 10 and four single writes.
            int total = screenWidth * quarterHeight;
            int totalRounded = total / 1000 * 1000;
            // Each pass fills offset to offset + 999 with ten fillRun100 calls; the loop's own +=
            // 100 then lands on the next thousand.
            for (int offset = 0; offset < totalRounded; offset += 100) {
                fillRun100(offset, color);
                fillRun100(offset += 100, color);
                fillRun100(offset += 100, color);
                fillRun100(offset += 100, color);
                fillRun100(offset += 100, color);
                fillRun100(offset += 100, color);
                fillRun100(offset += 100, color);
                fillRun100(offset += 100, color);
                fillRun100(offset += 100, color);
                fillRun100(offset += 100, color);
            }
            int end100 = totalRounded + (total - totalRounded) / 100 * 100;
            for (int p100 = totalRounded; p100 < end100; p100 += 100) {
                fillRun100(p100, color);
            }
            int end10 = end100 + (total - end100) / 10 * 10;
            for (int q = end100; q < end10; q += 10) {
                fillRun10(q, color);
            }
            for (int rest = end10; rest < total; rest++) {
                GameCanvas.screenPixels[rest] = color;
            }
            GameCanvas.screenPixelsColor = color;
        }
        // Each of the four bands reads only the first width * (height >> 2) entries, so only a
        // quarter of the region has to fit in screenPixels. The last height % 4 rows follow them.
        if (useStripes != 0) {
            for (int band = 0; band < 4; band++) {
                graphics.drawRGB(GameCanvas.screenPixels, 0, width, x, y + (height >> 2) * band, width, height >> 2, true);
            }
            // Example: height 50 gives four bands of 12 rows at y, y+12, y+24 and y+36, then 2
            // rows at y+48.
            graphics.drawRGB(GameCanvas.screenPixels, 0, width, x, y + (height >> 2) * 4, width, height & 3, true);
        } else {
            // Here the whole region reads width * height entries from the start of the buffer.
            graphics.drawRGB(GameCanvas.screenPixels, 0, width, x, y, width, height, true);
        }
    }

    /**
     * Java evaluates the array indices left to right, so this writes value to entries offset to
     * offset + 9; the caller keeps offset + 10 within screenPixels.
     */
    public static void fillRun10(int offset, int value) {
        GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] =
                GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] =
                        GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = value;
    }

    /**
     * Ten runs of ten, writing entries offset to offset + 99.
     */
    public static void fillRun100(int offset, int value) {
        GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] =
                GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] =
                        GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = value;
        GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] =
                GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] =
                        GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = value;
        GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] =
                GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] =
                        GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = value;
        GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] =
                GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] =
                        GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = value;
        GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] =
                GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] =
                        GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = value;
        GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] =
                GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] =
                        GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = value;
        GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] =
                GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] =
                        GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = value;
        GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] =
                GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] =
                        GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = value;
        GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] =
                GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] =
                        GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = value;
        GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] =
                GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] =
                        GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = GameCanvas.screenPixels[offset++] = value;
    }

    /**
     * Draws text from a horizontal strip of glyphs digitWidth wide: '0' to '9', then the glyph for
     * '/' at index 10. Each character narrows the clip to one cell and draws the whole strip
     * shifted left by index * digitWidth; the caller's clip is restored at the end. Example: '7'
     * at position 2 with digitWidth 6 and gap 1 clips at x + 14 and shifts the strip 42 pixels
     * left.
     */
    public static void drawDigits(Graphics graphics, Image image, String text, int x, int y, int digitWidth, int gap) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        for (int index = 0; index < text.length(); index++) {
            // The hashCode of a one-character String equals that character's code, so '5' gives
            // 53.
            int charCode = text.substring(index, index + 1).hashCode();
            int digitX = index * (digitWidth + gap) + x;
            if (charCode == 47) {
                // '/' (47) becomes 58 so it selects glyph 10, after '9'; other non-digit
                // characters select cells outside 0 to 10.
                charCode = 58;
            }
            int digit = charCode - 48;
            graphics.setClip(digitX, y, digitWidth, image.getHeight());
            // Anchor 0x10 | 4 is TOP | LEFT.
            graphics.drawImage(image, digitX - digit * digitWidth, y, 0x10 | 4);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    @Override
    public void paint(Graphics graphics) {
    }

    public static void drawImageAt(Graphics graphics, Image image, int x, int y) {
        if (image != null) {
            // Anchor 0x14 is TOP | LEFT; a null image draws nothing.
            graphics.drawImage(image, x, y, 0x14);
        }
    }

    /**
     * Builds a new image with alpha: 180 reverses the pixel order, a half turn; 8192 mirrors each
     * row left to right; 16384 mirrors each column top to bottom. Any other code returns the given
     * image. Example for 180: rows abc, def become fed, cba.
     */
    public static Image rotateImage(Image image, int transformCode) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        int[] rotated = new int[width * height];
        switch (transformCode) {
            case 180: {
                image.getRGB(pixels, 0, width, 0, 0, width, height);
                for (int i = 0; i < width * height; i++) {
                    rotated[width * height - i - 1] = pixels[i];
                }
                image = Image.createRGBImage(rotated, width, height, true);
                break;
            }
            case 8192: {
                image.getRGB(pixels, 0, width, 0, 0, width, height);
                for (int i = 0; i < height; i++) {
                    for (int j = 0; j < width / 2; j++) {
                        int temp = pixels[i * width + j];
                        pixels[i * width + j] = pixels[i * width + (width - j - 1)];
                        pixels[i * width + (width - j - 1)] = temp;
                    }
                }
                image = Image.createRGBImage(pixels, width, height, true);
                break;
            }
            case 16384: {
                image.getRGB(pixels, 0, width, 0, 0, width, height);
                for (int i = 0; i < width; i++) {
                    for (int j = 0; j < height / 2; j++) {
                        int temp = pixels[j * width + i];
                        pixels[j * width + i] = pixels[(height - 1 - j) * width + i];
                        pixels[(height - 1 - j) * width + i] = temp;
                    }
                }
                image = Image.createRGBImage(pixels, width, height, true);
                break;
            }
        }
        return image;
    }

    public static void drawImageTransformed(Graphics graphics, Image image, int x, int y, int transform) {
        // Every call replaces the shared GameCanvas.gameSprite with a new one-frame Sprite.
        GameCanvas.gameSprite = new Sprite(image, image.getWidth(), image.getHeight());
        // As MIDP Sprite transforms, FLIP_Y (1) is a vertical flip, FLIP_X (2) a mirror and
        // FLIP_XY (3) a half turn. Setting the position after the transform puts the transformed
        // image's top-left corner at x, y.
        GameCanvas.gameSprite.setTransform(transform);
        GameCanvas.gameSprite.setPosition(x, y);
        GameCanvas.gameSprite.paint(graphics);
    }

    /**
     * Cuts a sheet into frameWidth by frameHeight frames in row order; a 96 by 64 sheet with 32 by
     * 32 frames gives 6. pos wraps into rows by the sheet width, so that width must be a multiple
     * of frameWidth: pos 96 gives x 0, y frameHeight. A frameIndex of 0 or more returns only that
     * frame in a one-element array; a negative or too-large one returns all frames.
     */
    public static Image[] splitImage(Image image, int frameWidth, int frameHeight, int frameIndex) {
        int pos = 0;
        int count = image.getHeight() / frameHeight * (image.getWidth() / frameWidth);
        Image[] images = new Image[count];
        // One buffer serves every crop; cropImage overwrites it before each image is created.
        int[] buffer = new int[frameWidth * frameHeight];
        int i = 0;
        while (i < images.length) {
            int x = pos % image.getWidth();
            int y = pos / image.getWidth() * frameHeight;
            if (frameIndex >= 0 && frameIndex == i) {
                Image[] single = new Image[1];
                single[0] = cropImage(image, buffer, x, y, frameWidth, frameHeight);
                return single;
            }
            images[i] = cropImage(image, buffer, x, y, frameWidth, frameHeight);
            i++;
            pos += frameWidth;
        }
        return images;
    }

    /**
     * Reads the region at x, y into pixels with scanlength width, so pixels must hold width *
     * height entries, and changes it in place. Opaque white (-1, 0xFFFFFFFF) becomes 0, fully
     * transparent, so pure white acts as the sheets' transparency key.
     */
    public static Image cropImage(Image image, int[] pixels, int x, int y, int width, int height) {
        image.getRGB(pixels, 0, width, x, y, width, height);
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == -1) {
                pixels[i] = 0;
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }
}
