import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/** The map (mode 11) of a new game on the shipped data: walking, talking, scripts, the bomb. */
public class MapTest {
    /** Holds a key down (the map walks while a direction is held) until done, at most 8 s. */
    static void hold(Emulator e, String button, BooleanSupplier done) throws Exception {
        Device device = DeviceFactory.getDevice();
        for (Object o : device.getButtons()) {
            J2SEButton b = (J2SEButton) o;
            if (b.getName().equals(button)) {
                J2SEInputMethod input = (J2SEInputMethod) device.getInputMethod();
                input.buttonPressed(b, '\0');
                try {
                    Game.until(e, done, 8000);
                } finally {
                    input.buttonReleased(b, '\0');
                }
                Thread.sleep(150);
                e.sync();
                return;
            }
        }
        throw new IllegalArgumentException(button);
    }

    /** Presses SELECT until the running script has ended and the party stands on the map. */
    static void readAll(Emulator e) throws Exception {
        for (int i = 0; i < 20 && !(GameCanvas.gameMode == GameCanvas.MODE_MAP && GameCanvas.scriptState == GameCanvas.SCRIPT_IDLE); i++) {
            e.key("SELECT");
            Thread.sleep(300);
            e.sync();
        }
        assertEquals(GameCanvas.SCRIPT_IDLE, GameCanvas.scriptState);
    }

    static Actor player() {
        return GameCanvas.player;
    }

    /** Walks a diagonal step at a time toward the middle of cell (col,row) until the player's feet
     *  (the x centre, the bottom edge lowered by feet px, as the switch and the symbols measure
     *  them) stand in it. */
    static void walkTo(Emulator e, int col, int row, int feet) throws Exception {
        GameCanvas c = MainMidlet.gameScreen;
        DisplayAccess d = MIDletBridge.getMIDletAccess(e.midlet).getDisplayAccess();
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Actor p = player();
            int fx = p.x + p.width / 2, fy = p.y + p.height + feet;
            if (fx / c.cellWidth == col && fy / c.cellHeight == row) {
                return;
            }
            assertTrue("walk timed out", System.currentTimeMillis() < end && GameCanvas.gameMode == GameCanvas.MODE_MAP);
            boolean right = fx < col * c.cellWidth + c.cellWidth / 2, down = fy < row * c.cellHeight + c.cellHeight / 2;
            int key = down ? (right ? 5 : 6) : (right ? 1 : 2), x = p.x, y = p.y;
            d.keyPressed(key);
            Game.until(e, () -> p.x != x || p.y != y, 5000);
            d.keyReleased(key);
            e.sync();
        }
    }

    @Test
    public void walksStopsAtTheWallScrollsAndTheFollowerTrails() throws Exception {
        Emulator e = Game.map();
        try {
            Actor follower = (Actor) GameCanvas.activeEntities.elementAt(1); // R1 joins in start.s
            assertEquals(64, player().x);
            assertEquals(144, player().y);
            assertEquals(-44, GameCanvas.scrollY);
            // 1 walks up-left; the wall (column 0) stops the left half of each step at x 16
            hold(e, "1", () -> player().y <= 80);
            assertEquals(16, player().x);
            // the view scrolled up to the map's top edge, then the sprite walked up the screen
            assertEquals(0, GameCanvas.scrollY);
            assertTrue(player().screenY < 100);
            // the follower takes the leader's place of four steps ago (updateEntity then steps
            // it once more): below the leader, and drawn over the map
            int[] trail = MainMidlet.gameScreen.positionHistory[4];
            assertTrue(Math.abs(follower.x - trail[0]) <= 4 && Math.abs(follower.y - trail[1]) <= 2);
            assertTrue(follower.y > player().y && follower.y < 144);
            int pixel = e.screen().getRGB(follower.x + 8, follower.y + 12 + GameCanvas.scrollY) & 0xffffff;
            assertEquals(0x20a0a0, pixel);
            // the leader walks back through the follower (party members do not block) with 9
            int y = player().y;
            hold(e, "9", () -> player().y >= y + 16);
        } finally {
            e.stop();
        }
    }

    @Test
    public void bumpingTheVillagerRunsHisScriptAndFiveTalksAgain() throws Exception {
        Emulator e = Game.map();
        try {
            GameCanvas c = MainMidlet.gameScreen;
            hold(e, "UP", () -> player().x >= 112);
            for (int i = 0; i < 20 && GameCanvas.gameMode == GameCanvas.MODE_MAP; i++) { // zigzag up into (7,5)
                final boolean left = i % 2 == 0;
                hold(e, left ? "LEFT" : "UP", () -> GameCanvas.gameMode != GameCanvas.MODE_MAP || (left ? player().x <= 104 : player().x >= 112));
            }
            assertEquals(GameCanvas.MODE_MESSAGE, GameCanvas.gameMode);
            assertEquals("村民", c.messageTitle);
            readAll(e);
            assertEquals(1, c.itemCounts[21]);
            assertEquals(1, c.itemCounts[0]);
            boolean learnt = false;
            for (byte skill : c.skillSlots[0]) {
                learnt |= skill == 10;
            }
            assertTrue(learnt);
            assertEquals(1, c.getVariableValue("give"));
            // 5 facing him runs the script again; give=1 now jumps to its label "again"
            e.key("5");
            Game.untilMode(e, 12);
            assertTrue(GameCanvas.messageLines[0].startsWith("北门外"));
            readAll(e);
            assertEquals(1, c.itemCounts[21]);
            // walked away from him after the talk, 5 talks to nobody
            int y = player().y;
            hold(e, "DOWN", () -> player().y >= y + 48);
            e.key("5");
            Thread.sleep(300);
            e.sync();
            assertEquals(GameCanvas.MODE_MAP, GameCanvas.gameMode);
            assertEquals(GameCanvas.SCRIPT_IDLE, GameCanvas.scriptState);
            c.executeCommand("8give=give%0"); // a remainder by 0 stores 0, as a division by 0 does
            assertEquals(0, c.getVariableValue("give"));
        } finally {
            e.stop();
        }
    }

    @Test
    public void theNorthDoorLoadsTheFieldWhereTheWolfWanders() throws Exception {
        Emulator e = Game.map();
        try {
            GameCanvas c = MainMidlet.gameScreen;
            hold(e, "UP", () -> player().x >= 188);
            for (int i = 0; i < 20 && player().y > 24; i++) { // zigzag up the path to the door
                final boolean left = i % 2 == 0;
                hold(e, left ? "LEFT" : "UP", () -> left ? player().x <= 176 : player().x >= 188);
            }
            List<Integer> modes = new ArrayList<>();
            e.key("5");
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end && !(c.mapColumns == 26 && GameCanvas.gameMode == GameCanvas.MODE_MAP)) {
                if (modes.isEmpty() || modes.get(modes.size() - 1) != GameCanvas.gameMode) {
                    modes.add((int) GameCanvas.gameMode);
                }
                Thread.sleep(5);
            }
            assertTrue(modes.toString(), modes.indexOf(9) > 0);
            assertEquals(26, c.mapColumns);
            assertEquals(48, player().x); // 03,3
            assertEquals(2, GameCanvas.activeEntities.size());
            Actor wolf = (Actor) GameCanvas.entities.lastElement(); // map1.s: < then c1,1
            int x = wolf.x;
            Game.until(e, () -> wolf.x > x, 3000);
            // Bumped, it cries (wolf.s) and fights alone; a quick win runs hurt.s, whose message a
            // key closes: the hero's next step ends the talk, and 5 away from it starts nothing.
            wolf.stepInterval = 0; // held where it stands
            Game.walk(e, wolf.x, wolf.y); // the bump ends the walk
            Game.untilMode(e, 12);
            assertEquals("妖狼", c.messageTitle);
            GameCanvas.chargeRate[1] = 0; // the companion's bar stays
            e.key("SELECT");
            Game.until(e, () -> GameCanvas.gameMode == GameCanvas.MODE_BATTLE && c.busy, 10000);
            GameCanvas.enemyUnits[0].hp = 1;
            Game.until(e, () -> c.actionMenu != null, 20000);
            e.key("SELECT");
            e.key("SELECT");
            Game.until(e, () -> GameCanvas.enemyUnits == null, 15000);
            readAll(e);
            int y = player().y;
            hold(e, "DOWN", () -> player().y >= y + 32); // down-left, away from it
            e.key("5");
            Thread.sleep(300);
            e.sync();
            assertEquals(GameCanvas.MODE_MAP, GameCanvas.gameMode);
            assertEquals(GameCanvas.SCRIPT_IDLE, GameCanvas.scriptState);
            Game.walk(e, wolf.x, wolf.y); // it is fought again
            Game.untilMode(e, 12);
            assertEquals("妖狼", c.messageTitle);
        } finally {
            e.stop();
        }
    }

    /** 野外's switch (16,17): the first step on it and the second show map1.s's texts, the third
     *  starts seven symbols along the path; 5 on a symbol's target cell as it arrives catches it,
     *  one a round, and the last catch loads sw.s. */
    @Test
    public void theSwitchPuzzleCaughtWholeLoadsItsScript() throws Exception {
        Emulator e = Game.map();
        try {
            GameCanvas c = MainMidlet.gameScreen;
            walkTo(e, 11, 2, 0); // the north door
            e.key("5");
            Game.until(e, () -> c.mapColumns == 26 && GameCanvas.gameMode == GameCanvas.MODE_MAP && GameCanvas.scriptState == GameCanvas.SCRIPT_IDLE, 15000);
            String[] texts = {"咔嚓一声，机关被踩下了。", "机关又弹了起来。地上出现了七个符号。"};
            for (String text : texts) {
                walkTo(e, 16, 17, 10);
                Game.untilMode(e, 14);
                assertEquals(text, String.join("", c.dialogScreen.items));
                Game.untilMode(e, 11); // the text closes by itself
                walkTo(e, 16, 18, 10);
            }
            walkTo(e, 16, 17, 10);
            Game.until(e, () -> c.slotsInitialized, 5000);
            walkTo(e, 16, 18, 10);
            for (int symbol : new int[] {3, 2, 1, 5, 4, 0, 6}) { // along the path, off the switch
                int target = c.slotTargets[symbol];
                walkTo(e, c.slotXs[target], c.slotYs[target], 0);
                // one catch a round: catchArmed is set again when a round ends
                Game.until(e, () -> c.catchArmed && c.trackPositions[symbol] == target, 40000);
                e.key("5");
                assertTrue(!c.slotActive[symbol]);
            }
            Game.untilMode(e, 14);
            assertTrue(GameCanvas.dialogLines[0].startsWith("机关解开了"));
            assertTrue(!c.slotsInitialized);
        } finally {
            e.stop();
        }
    }

    @Test
    public void theChestsBombBlastsTheRockAndThenRunsOut() throws Exception {
        Emulator e = Game.map();
        try {
            GameCanvas c = MainMidlet.gameScreen;
            hold(e, "DOWN", () -> player().y >= 170);
            hold(e, "RIGHT", () -> player().x >= 28); // on the chest (2-3,12-13)
            e.key("5");
            Game.until(e, () -> GameCanvas.scriptState == GameCanvas.SCRIPT_IDLE && GameCanvas.gameMode == GameCanvas.MODE_MAP, 5000); // the dialog times out
            assertEquals(1, c.itemCounts[29]);
            e.key("5"); // blow=1 now: the chest is empty
            Game.untilMode(e, 14);
            assertTrue(GameCanvas.dialogLines[0].startsWith("箱子是空的"));
            readAll(e);
            assertEquals(1, c.itemCounts[29]);
            hold(e, "UP", () -> player().x >= 256); // beside the rock (18-19,4-5)
            assertTrue(!c.isWalkable(4 * 24 + 18));
            e.key("ASTERISK");
            assertEquals(0, c.itemCounts[29]);
            Game.until(e, () -> c.getVariableValue("bao") == 1, 8000); // map0.s: \16,2,8,6,/blast.s
            assertTrue(player().x < 256); // the blast pushed the player away
            assertEquals(1, c.getCell(18, 4, 0));
            assertTrue(c.isWalkable(4 * 24 + 18));
            Game.until(e, () -> GameCanvas.scriptState == GameCanvas.SCRIPT_IDLE && GameCanvas.gameMode == GameCanvas.MODE_MAP, 5000);
            e.key("ASTERISK");
            assertEquals(GameCanvas.MODE_DIALOG, GameCanvas.gameMode);
            assertTrue(GameCanvas.dialogLines[0].startsWith("该死！炸弹放光了"));
        } finally {
            e.stop();
        }
    }
}
