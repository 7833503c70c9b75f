/*
 * Drives the game's SMS purchases in the emulator through three paid entry points: the shop, the
 * stage gate and the defeat menu. Each test reaches its screen with a helper (`shop`, `gate`,
 * `defeat`), sets `Connection.paid` or leaves it false, presses a key and checks item counts, game
 * mode, map and scripts. `walk` moves the player across the map by pressing diagonal keys, one
 * step at a time. `Connection.paid` is a static that outlives a test, so every test that sets it
 * resets it in `finally` before stopping the emulator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.cldc.sms.Connection;

/** SMS purchases with the stand-in: refused unless a test sets Connection.paid. */
public class SmsTest {
    /** Holds the diagonal key toward the player's cell (col,row) until it is reached or a script takes over. */
    private static void walk(Emulator e, int col, int row) throws Exception {
        GameCanvas g = MainMidlet.gameScreen;
        DisplayAccess d = MIDletBridge.getMIDletAccess(e.midlet).getDisplayAccess();
        long end = System.currentTimeMillis() + 60000;
        for (boolean alt = false; GameCanvas.gameMode == GameCanvas.MODE_MAP && g.scriptState == GameCanvas.SCRIPT_IDLE; alt = !alt) {
            // The player's cell is the centre of its bounding box divided by the cell size: for
            // example x=40, boxX=2, boxWidth=12 and cellWidth=16 give (40+2+6)/16 = column 3.
            int c = (g.player.x + g.player.boxX + g.player.boxWidth / 2) / g.cellWidth;
            int r = (g.player.y + g.player.boxY + g.player.boxHeight / 2) / g.cellHeight;
            // The loop also ends without reaching the cell once the mode leaves the map or a
            // script starts, which is how a door hands control to its script.
            if (c == col && r == row) {
                return;
            }
            assertTrue("stuck at " + c + "," + r, System.currentTimeMillis() < end);
            // dx and dy are never zero: on an axis already reached, `alt` flips between -1 and +1
            // on each pass, so the player zigzags along that axis while it closes in on the other.
            int dx = c == col ? (alt ? 1 : -1) : col - c, dy = r == row ? (alt ? 1 : -1) : row - r;
            // Picks one of four key codes from the signs of dy and dx, so each press is a diagonal
            // step.
            int key = dy < 0 ? (dx > 0 ? 1 : 2) : (dx > 0 ? 5 : 6); // UP, LEFT, RIGHT, DOWN
            int x = g.player.x, y = g.player.y;
            d.keyPressed(key);
            // Waits for the press to move the player or change the mode before releasing, so each
            // pass makes one step.
            Game.until(e, () -> g.player.x != x || g.player.y != y || GameCanvas.gameMode != GameCanvas.MODE_MAP, 5000);
            d.keyReleased(key);
            e.sync();
        }
    }

    /** # on the map: the notice (89), any key: the shop list (39). */
    private static void shop(Emulator e) throws Exception {
        e.key("POUND");
        Game.untilMode(e, 89);
        e.key("5");
        Game.untilMode(e, 39);
        GameCanvas g = MainMidlet.gameScreen;
        // The first entry's hint must end with the price text before any buying is tried.
        assertTrue(g.equipMenu.hints[0].endsWith("1元"));
        // Gives the shop menu a few ticks before the caller presses its soft keys.
        Game.until(e, () -> g.equipMenu.tick > 3, 5000);
    }

    @Test
    public void shopGrantsNothingUnpaidAndBackNeverSends() throws Exception {
        Emulator e = Game.map();
        try {
            shop(e);
            int before = GameCanvas.itemCounts[0];
            // Unpaid, the send throws, so buying adds nothing and the shop stays open.
            e.key("SOFT2");
            assertEquals(before, GameCanvas.itemCounts[0]);
            assertEquals(GameCanvas.MODE_SHOP, GameCanvas.gameMode);
            // With paying allowed, SOFT1 must still leave for the map without sending: the count
            // stays the same.
            Connection.paid = true;
            e.key("SOFT1");
            assertEquals(before, GameCanvas.itemCounts[0]);
            assertEquals(GameCanvas.MODE_MAP, GameCanvas.gameMode);
        } finally {
            // Reset here so a failing assertion can't leave later tests paying.
            Connection.paid = false;
            e.stop();
        }
    }

    @Test
    public void shopPaidAddsOneItem() throws Exception {
        Emulator e = Game.map();
        try {
            shop(e);
            int before = GameCanvas.itemCounts[0];
            Connection.paid = true;
            // SOFT2 buys; with the send allowed, exactly one item is added to slot 0.
            e.key("SOFT2");
            assertEquals(before + 1, GameCanvas.itemCounts[0]);
        } finally {
            Connection.paid = false;
            e.stop();
        }
    }

    /** North door of the village to /1.m, its SE exit to /5.m: stage level 6 asks to pay (89). */
    private static GameCanvas gate(Emulator e) throws Exception {
        GameCanvas g = MainMidlet.gameScreen;
        // Lines up below the door at column 11, then walks north to row 2.
        walk(e, 11, 9);
        walk(e, 11, 2);
        e.key("5");
        // The 26-column width is what tells this test the next map has loaded.
        Game.until(e, () -> g.mapColumns == 26 && GameCanvas.gameMode == GameCanvas.MODE_MAP && g.scriptState == GameCanvas.SCRIPT_IDLE, 15000);
        walk(e, 23, 20);
        e.key("5");
        Game.until(e, () -> GameCanvas.gameMode == GameCanvas.MODE_NOTICE && g.scriptState == GameCanvas.SCRIPT_IDLE, 15000); // the notice, map script done
        // The notice must be the stage-payment one (menuIndex 5) at stage level 6.
        assertEquals(5, g.menuIndex);
        assertEquals(6, GameCanvas.gameState.level);
        return g;
    }

    @Test
    public void stageGateUnpaidReturnsToTitle() throws Exception {
        Emulator e = Game.map();
        try {
            gate(e);
            e.key("SELECT");
            Game.untilMode(e, 101);
            // Opened with createIfNecessary false, so a missing store throws instead of passing.
            RecordStore stage = RecordStore.openRecordStore("STAGE", false);
            // The first byte of record 1 holds the stage reached, and it must stay below 6.
            assertTrue(stage.getRecord(1)[0] < 6); // unpaid: /5.m still asks next time
            stage.closeRecordStore();
            Game.newGame(e); // the title works: a new game reaches the map again
        } finally {
            e.stop();
        }
    }

    @Test
    public void stageGatePaidGoesOn() throws Exception {
        Emulator e = Game.map();
        try {
            GameCanvas g = gate(e);
            Connection.paid = true;
            e.key("SELECT");
            // Paid, the notice closes at once on the key: no wait is needed before checking the
            // map.
            assertEquals(GameCanvas.MODE_MAP, GameCanvas.gameMode);
            // A 14-column map means the gate let the party through to the next map.
            assertEquals(14, g.mapColumns);
            walk(e, 7, 11); // play goes on
        } finally {
            Connection.paid = false;
            e.stop();
        }
    }

    /** Bumps the monster at (16,14) into battle, sets the party's HP to 1, waits for the defeat notice
     *  (89) and opens its menu 排名/复活 (88). */
    private static GameCanvas defeat(Emulator e) throws Exception {
        GameCanvas g = MainMidlet.gameScreen;
        walk(e, 15, 10);
        walk(e, 16, 14);
        // Walking through the monster's cell at (16,14) triggers the battle before the last walk
        // can finish.
        walk(e, 17, 16);
        Game.untilMode(e, 12);
        e.key("5");
        Game.untilMode(e, 19);
        for (int i = 0; i < GameCanvas.currentHp.length; i++) {
            // Sets every party member's HP to 1, so the battle ends in a defeat without fighting
            // it out.
            GameCanvas.currentHp[i] = 1;
        }
        // The defeat notice is the one with menuIndex 1; the battle may take up to 30 seconds to
        // end.
        Game.until(e, () -> GameCanvas.gameMode == GameCanvas.MODE_NOTICE && g.menuIndex == 1, 30000);
        e.key("5");
        Game.untilMode(e, 88);
        Game.until(e, () -> g.menu.tick > 5, 5000);
        return g;
    }

    @Test
    public void rankUnpaidReturnsToTitle() throws Exception {
        Emulator e = Game.map();
        try {
            defeat(e);
            // SELECT on the first entry (the ranking) must send an SMS; unpaid, it falls back to
            // mode 101.
            e.key("SELECT");
            Game.untilMode(e, 101);
        } finally {
            e.stop();
        }
    }

    @Test
    public void rankPaidPlaysTheEnding() throws Exception {
        Emulator e = Game.map();
        try {
            defeat(e);
            Connection.paid = true;
            e.key("SELECT");
            // Paid, the ranking starts the ending script at once, before any frame runs.
            assertEquals("/end.s", GameCanvas.scriptName);
            Game.untilMode(e, 14);
            Game.until(e, () -> MainMidlet.gameScreen.dialogScreen.tick > 5, 5000);
            e.key("SELECT"); // past the ending's text, end.s returns to the title
            Game.untilMode(e, 101);
        } finally {
            Connection.paid = false;
            e.stop();
        }
    }

    @Test
    public void reviveUnpaidPlaysTheEnding() throws Exception {
        Emulator e = Game.map();
        try {
            defeat(e);
            // DOWN selects the second entry, revive; unpaid, it plays the same ending as the paid
            // ranking.
            e.key("DOWN");
            e.key("SELECT");
            assertEquals("/end.s", GameCanvas.scriptName);
            Game.untilMode(e, 14);
            Game.until(e, () -> MainMidlet.gameScreen.dialogScreen.tick > 5, 5000);
            e.key("SELECT"); // past the ending's text, end.s returns to the title
            Game.untilMode(e, 101);
        } finally {
            e.stop();
        }
    }

    @Test
    public void revivePaidRevivesOnTheSpot() throws Exception {
        Emulator e = Game.map();
        try {
            GameCanvas g = defeat(e);
            int x = g.player.x, y = g.player.y;
            Connection.paid = true;
            e.key("DOWN");
            e.key("SELECT");
            assertEquals(GameCanvas.MODE_MAP, GameCanvas.gameMode);
            // A paid revive keeps the player on the same spot, with HP 1 for the current role.
            assertEquals(x, g.player.x);
            assertEquals(y, g.player.y);
            assertEquals(1, GameCanvas.currentHp[g.player.roleIndex]);
            walk(e, 15, 10); // play goes on
        } finally {
            Connection.paid = false;
            e.stop();
        }
    }
}
