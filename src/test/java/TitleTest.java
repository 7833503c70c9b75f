/*
 * Checks the title menu and what its entries lead to: choice movement and wrapping, the disabled
 * continue entry, the typed intro and its skip, saving then continuing in a new emulator, help and
 * about, and exit. Each test starts an emulator through `Game`, presses keys and reads
 * `GameCanvas` statics and fields or the screen image. The save test carries the emulator's record
 * stores (`e.rms`) into a second start, so the saved game is there at boot. The exit test clears
 * the music statics, because a MIDlet that has ended leaves them set for later tests in the same
 * JVM.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleTest {
    @Test
    public void bootsIntoTheTitleMenu() throws Exception {
        Emulator e = Game.title();
        try {
            assertEquals(GameCanvas.MODE_TITLE, GameCanvas.gameMode);
        } finally {
            e.stop();
        }
    }

    /** Yellow pixels in the row of the title's label (the disabled entry shows 没有存档 in yellow). */
    static int yellowLabel(Emulator e) throws Exception {
        BufferedImage s = e.screen();
        int n = 0;
        // Scans rows 85 to 109 across the full screen width; masking off the alpha byte lets the
        // colour compare with `yellowColor`.
        for (int y = 85; y < 110; y++) {
            for (int x = 0; x < s.getWidth(); x++) {
                n += (s.getRGB(x, y) & 0xffffff) == GameCanvas.yellowColor ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void arrowsMoveTheChoiceAndContinueIsDisabledWithoutASave() throws Exception {
        Emulator e = Game.title();
        try {
            GameCanvas g = MainMidlet.gameScreen;
            assertFalse(g.canLoad);
            // With no save, the first entry is chosen and nothing is yellow; moving onto the
            // disabled entry paints its label yellow.
            assertEquals(0, yellowLabel(e));
            e.key("DOWN");
            assertEquals(1, g.selectedOption);
            assertTrue(yellowLabel(e) > 0);
            e.key("SELECT"); // 旧的回忆 does nothing
            assertEquals(GameCanvas.MODE_TITLE, GameCanvas.gameMode);
            e.key("UP");
            // From 1, two UPs go 0 then 5, and a DOWN from 5 gives 0, so the choice wraps both
            // ways.
            e.key("UP"); // wraps to 退出游戏
            assertEquals(5, g.selectedOption);
            e.key("DOWN");
            assertEquals(0, g.selectedOption);
        } finally {
            e.stop();
        }
    }

    @Test
    public void newGameTypesTheIntroAndAnyKeySkipsToTheFirstMap() throws Exception {
        Emulator e = Game.title();
        try {
            GameCanvas g = MainMidlet.gameScreen;
            e.key("SELECT"); // 新的历程
            assertEquals(GameCanvas.MODE_INTRO, GameCanvas.gameMode);
            // The key is pressed only after more than four characters of the first caption are
            // typed, so it interrupts typing rather than preceding it.
            Game.until(e, () -> g.captionCharsShown != null && g.captionCharsShown[0] > 4, 5000); // typed in
            e.key("5");
            Game.until(e, () -> GameCanvas.gameMode == GameCanvas.MODE_MAP && g.scriptState == GameCanvas.SCRIPT_IDLE, 15000);
            // Divides the top-left position, not the centre as `walk` does, to find the start
            // cell.
            assertEquals(4, g.player.x / g.cellWidth); // start.s: map0.s puts the party at (4,9)
            assertEquals(9, g.player.y / g.cellHeight);
            e.key("SOFT1"); // keys work again after the skip
            assertEquals(GameCanvas.MODE_SYSTEM_MENU, GameCanvas.gameMode);
        } finally {
            e.stop();
        }
    }

    @Test
    public void withoutAKeyTheIntroTypesEveryCaptionInTurnAndGoesOnToTheMap() throws Exception {
        Emulator e = Game.title();
        try {
            GameCanvas g = MainMidlet.gameScreen;
            e.key("SELECT");
            Game.until(e, () -> GameCanvas.gameMode == GameCanvas.MODE_MAP && g.scriptState == GameCanvas.SCRIPT_IDLE, 40000);
            // Without a key, the intro ends on its own within 40 seconds, with each of the first
            // three captions fully typed.
            for (int i = 0; i < 3; i++) { // main.s: captions at frames 3, 45, 90; the last at 135
                assertEquals(g.introCaptions[i].length(), g.captionCharsShown[i]);
            }
        } finally {
            e.stop();
        }
    }

    static int[] saved(GameCanvas g) {
        // Snapshot in a fixed order for `assertArrayEquals`; the map pack name enters as its hash
        // code so everything fits in one int array.
        return new int[] {g.player.x, g.player.y, g.player.direction, GameCanvas.scrollX, GameCanvas.scrollY,
                g.gold, GameCanvas.itemCounts[21], GameCanvas.currentHp[0], GameCanvas.maxHp[0], g.exp[0], g.levels[0],
                g.mapPackName.hashCode(), g.mapColumns};
    }

    @Test
    public void continueReturnsToTheSavedMapPositionMoneyAndParty() throws Exception {
        Emulator e = Game.map();
        GameCanvas g = MainMidlet.gameScreen;
        int[] before;
        try {
            Game.hold(e, 5, 600);
            // Values a new game would not have, so the restore can't match by chance.
            g.gold = 1234; // money, an item and a wound the player could have by now
            GameCanvas.itemCounts[21] = 2;
            GameCanvas.currentHp[0] -= 7;
            e.key("SOFT1");
            Game.until(e, () -> g.systemMenu.tick > 3, 5000);
            e.key("SELECT"); // 保存游戏
            // Snapshot after saving, taken from the same state that was written.
            before = saved(g);
        } finally {
            e.stop();
        }
        // A new emulator on the same record stores: only what was saved carries over.
        e = Emulator.start("MainMidlet", e.rms);
        try {
            Game.untilMode(e, 101);
            GameCanvas h = MainMidlet.gameScreen;
            assertTrue(h.canLoad);
            e.key("DOWN");
            e.key("SELECT"); // 旧的回忆
            Game.until(e, () -> GameCanvas.gameMode == GameCanvas.MODE_MAP && h.scriptState == GameCanvas.SCRIPT_IDLE, 15000);
            // The message prints both snapshots, so a failure shows which field differs.
            assertArrayEquals(Arrays.toString(before) + " " + Arrays.toString(saved(h)), before, saved(h));
        } finally {
            e.stop();
        }
    }

    @Test
    public void helpScrollsItsTextAndTheLeftSoftKeyReturnsToTheTitle() throws Exception {
        Emulator e = Game.title();
        try {
            GameCanvas g = MainMidlet.gameScreen;
            e.key("DOWN");
            e.key("DOWN");
            e.key("SELECT"); // 游戏帮助
            assertEquals(GameCanvas.MODE_HELP, GameCanvas.gameMode);
            // More items than visible rows, so the box has somewhere to scroll; firstRow rising
            // shows it scrolls by itself.
            assertTrue(g.helpBox.itemCount > g.helpBox.visibleRows);
            Game.until(e, () -> g.helpBox.firstRow > 0, 5000);
            e.key("SOFT1");
            assertEquals(GameCanvas.MODE_TITLE, GameCanvas.gameMode);
            e.key("DOWN");
            e.key("DOWN");
            e.key("SELECT"); // 关于游戏
            // The about entry fills the same box; its items must include the version line.
            assertTrue(Arrays.asList(g.helpBox.items).contains("版本号：1.0.0"));
            e.key("SOFT1");
            assertEquals(GameCanvas.MODE_TITLE, GameCanvas.gameMode);
        } finally {
            e.stop();
        }
    }

    @Test
    public void exitClosesTheMusicAndEndsTheMidlet() throws Exception {
        Emulator e = Game.title();
        try {
            e.key("UP");
            // 退出游戏; no e.key: it waits on the MIDlet's display, which is gone after the key
            MIDletBridge.getMIDletAccess(e.midlet).getDisplayAccess().keyPressed(20);
            // Polls for up to 100 × 50 ms = 5 s for the MIDlet to clear its instance.
            for (int i = 0; i < 100 && MainMidlet.instance != null; i++) {
                Thread.sleep(50);
            }
            assertNull(GameCanvas.mapMusic.player);
            assertNull(MainMidlet.instance);
            assertNull(MIDletBridge.getMIDletContext(e.midlet)); // the emulator destroyed it
        } finally {
            // The statics outlive the MIDlet in this JVM: the next one must make its own players.
            GameCanvas.mapMusic = null;
            GameCanvas.battleMusic = null;
            try {
                e.stop();
            } catch (NullPointerException ended) { // no context left to destroy; the threads are stopped
            }
        }
    }
}
