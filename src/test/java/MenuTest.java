/*
 * Each test starts a new game through Game, steers the game menus with press(), then checks the
 * GameCanvas statics (mode, equipment, defence, hit points, item counts, skill lists, settings)
 * and the RMS store S1 against what the keys should have done. press() keys in step with the game:
 * menu() maps the current gameMode to the Menu that reads keys, and a key goes in only once that
 * menu has lived more than five ticks. gifted() builds a state with item 21, equipment 0 and skill
 * 10 by walking into the villager. The save tests share the emulator's rms directory, so a restart
 * or a title reload finds what the last save wrote.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The game menu on the map: 人物 物品 技能 卷轴 系统, save, load, settings, title. */
public class MenuTest {
    private static GameCanvas g() {
        return MainMidlet.gameScreen;
    }

    /** The menu the current mode reads keys from; a fresh menu drops keys for a few frames. */
    private static Menu menu() {
        switch (GameCanvas.gameMode) {
            case GameCanvas.MODE_DIALOG: return g().dialogScreen;
            case GameCanvas.MODE_GAME_MENU: return g().categoryMenu;
            case GameCanvas.MODE_SYSTEM_MENU: return g().systemMenu;
            case GameCanvas.MODE_STATUS: return g().equipSlotMenu;
            case GameCanvas.MODE_MEMBER_PICKER: return g().memberPickerMenu;
            case GameCanvas.MODE_ITEMS: return g().bagDetailMenu;
            case GameCanvas.MODE_SKILLS: return g().skillMenu;
            case GameCanvas.MODE_SETTINGS: return g().settingsMenu;
            default: return null;
        }
    }

    private static void press(Emulator e, String... keys) throws Exception {
        for (String key : keys) {
            // The lambda calls menu() again on each poll, so after a key has switched modes the
            // next key waits on the new mode's menu. In a mode that menu() maps to null, such as
            // the map or the title, the key goes in at once. A menu that stays too young for 5 s
            // fails the test through Game.until's AssertionError.
            Game.until(e, () -> menu() == null || menu().tick > 5, 5000);
            e.key(key);
        }
    }

    private static String text(Menu m) {
        return String.join("", m.items);
    }

    private static void untilOnMap(Emulator e) throws Exception {
        Game.until(e, () -> GameCanvas.gameMode == GameCanvas.MODE_MAP && g().scriptState == GameCanvas.SCRIPT_IDLE, 15000);
    }

    /** A new game; the party walks into the villager at (7,5) and reads on: item 21, equipment 0, skill 10. */
    private static Emulator gifted() throws Exception {
        Emulator e = Game.map();
        Actor npc = g().getEntity(g().idByName("村民"));
        // At most 60 holds of 150 ms each; the loop ends early once the bump leaves the map mode
        // for the villager's message.
        for (int i = 0; i < 60 && GameCanvas.gameMode == GameCanvas.MODE_MAP; i++) {
            int dx = npc.x - GameCanvas.player.x, dy = npc.y - GameCanvas.player.y;
            // The key comes from the signs of dy and dx alone: with the villager above and to the
            // right (dy < 0, dx > 0) it is code 1, and with him below and to the left it is 6.
            Game.hold(e, dy < 0 ? (dx > 0 ? 1 : 2) : (dx > 0 ? 5 : 6), 150);
        }
        // Up to 30 SELECTs page through the villager's script; untilOnMap then allows up to 15 s
        // more for it to finish.
        for (int i = 0; i < 30 && !(GameCanvas.gameMode == GameCanvas.MODE_MAP && g().scriptState == GameCanvas.SCRIPT_IDLE); i++) {
            press(e, "SELECT");
        }
        untilOnMap(e);
        assertEquals(1, GameCanvas.itemCounts[21]);
        return e;
    }

    @Test
    public void rightSoftKeyOpensTheCategoryBarAndLeftClosesIt() throws Exception {
        Emulator e = Game.map();
        try {
            press(e, "SOFT2");
            assertEquals(GameCanvas.MODE_GAME_MENU, GameCanvas.gameMode);
            assertArrayEquals(new String[] {"人物", "物品", "技能", "卷轴", "系统"}, g().categoryMenu.hints);
            press(e, "SOFT1");
            assertEquals(GameCanvas.MODE_MAP, GameCanvas.gameMode);
        } finally {
            e.stop();
        }
    }

    /** Also paints the panel: it shows the member's name, which script L may rename. */
    @Test
    public void statusChangesTheHelmetAndItsDefence() throws Exception {
        Emulator e = gifted();
        try {
            // Read before the status screen opens, so both asserts below compare with the
            // unequipped value.
            int defence = g().heroDefense[0];
            press(e, "SOFT2", "SELECT");
            assertEquals(GameCanvas.MODE_STATUS, GameCanvas.gameMode);
            press(e, "RIGHT");
            assertEquals(0, GameCanvas.equipSlots[0][0]);
            // Equipping item 0 in the first slot adds exactly 3 to the first member's defence.
            assertEquals(defence + 3, g().heroDefense[0]);
            assertNotNull(e.screen());
            press(e, "LEFT");
            assertEquals(31, GameCanvas.equipSlots[0][0]); // empty, from the left end
            // Unequipping brings defence back to the value read before, so nothing from the helmet
            // is left behind.
            assertEquals(defence, g().heroDefense[0]);
            press(e, "SOFT1");
            assertEquals(GameCanvas.MODE_GAME_MENU, GameCanvas.gameMode);
        } finally {
            e.stop();
        }
    }

    @Test
    public void anItemRestoresHpAndIsUsedUp() throws Exception {
        Emulator e = gifted();
        try {
            // Set below the 150 that the asserts expect afterwards, so the drop from 100 to 150
            // proves item 21 heals and the cap does not hide it.
            GameCanvas.currentHp[0] = 100; // wounded
            press(e, "SOFT2", "RIGHT", "SELECT");
            assertEquals(GameCanvas.MODE_ITEMS, GameCanvas.gameMode);
            press(e, "SELECT");
            assertEquals(GameCanvas.MODE_MEMBER_PICKER, GameCanvas.gameMode);
            press(e, "SELECT");
            // After the item is used, the screen goes back to the item list rather than staying on
            // the member picker.
            assertEquals(GameCanvas.MODE_ITEMS, GameCanvas.gameMode);
            assertEquals(150, GameCanvas.currentHp[0]);
            assertEquals(0, GameCanvas.itemCounts[21]);
        } finally {
            e.stop();
        }
    }

    @Test
    public void skillsListTheLearnedSkillAndSelectDescribesIt() throws Exception {
        Emulator e = gifted();
        try {
            press(e, "SOFT2", "RIGHT", "RIGHT", "SELECT");
            assertEquals(GameCanvas.MODE_SKILLS, GameCanvas.gameMode);
            assertArrayEquals(new String[] {"雷霆之术"}, g().skillMenu.items);
            assertNotNull(e.screen());
            press(e, "SELECT");
            assertEquals("雷电攻击全体", text(g().dialogScreen));
            press(e, "SELECT");
            assertEquals(GameCanvas.MODE_SKILLS, GameCanvas.gameMode);
            press(e, "SOFT2", "SELECT"); // 阿兰 has learnt nothing: select in his empty list
            // With an empty list the selected index is -1, and SELECT on it keeps the skills mode
            // open.
            assertEquals(-1, g().skillMenu.getSelectedIndex());
            assertEquals(GameCanvas.MODE_SKILLS, GameCanvas.gameMode);
            press(e, "SOFT1");
            assertEquals(GameCanvas.MODE_GAME_MENU, GameCanvas.gameMode);
        } finally {
            e.stop();
        }
    }

    @Test
    public void scrollShowsTheTextOfTheMap() throws Exception {
        Emulator e = Game.map();
        try {
            press(e, "SOFT2", "RIGHT", "RIGHT", "RIGHT", "SELECT");
            assertEquals(GameCanvas.MODE_DIALOG, GameCanvas.gameMode);
            assertEquals("青石村：东边的碎石后藏着宝物，北门通往野外。", text(g().dialogScreen));
        } finally {
            e.stop();
        }
    }

    @Test
    public void saveWritesS1AndContinueRestoresIt() throws Exception {
        Emulator e = Game.map();
        try {
            press(e, "SOFT1");
            // The second system entry reads 没有记录 before any save and 继续上次 after one, so it shows
            // whether a save exists.
            assertEquals("没有记录", g().systemMenu.items[1]);
            press(e, "SELECT");
            assertEquals("游戏已保存", text(g().dialogScreen));
            // With createIfNecessary false, openRecordStore throws if the save did not create S1,
            // so the count check also proves that S1 exists.
            RecordStore s1 = RecordStore.openRecordStore("S1", false);
            assertEquals(1, s1.getNumRecords());
            s1.closeRecordStore();
            int x = GameCanvas.player.x, y = GameCanvas.player.y;
            Game.untilMode(e, 11);
            // Walking for 400 ms moves the player off the saved spot, so the restore below can be
            // seen in the coordinates.
            Game.hold(e, 5, 400);
            press(e, "SOFT1");
            assertEquals("继续上次", g().systemMenu.items[1]);
            // DOWN then SELECT picks the second entry, the one that loads the save.
            press(e, "DOWN", "SELECT");
            untilOnMap(e);
            assertEquals(x, GameCanvas.player.x);
            assertEquals(y, GameCanvas.player.y);
        } finally {
            e.stop();
        }
    }

    @Test
    public void settingsToggleAndSurviveARestart() throws Exception {
        Emulator e = Game.map();
        try {
            press(e, "SOFT1", "DOWN", "DOWN", "SELECT");
            assertArrayEquals(new String[] {"音效：开", "振动：开"}, g().settingsMenu.items);
            press(e, "SELECT");
            assertEquals("音效：关", g().settingsMenu.items[0]);
            press(e, "SELECT", "DOWN", "SELECT");
            assertArrayEquals(new String[] {"音效：开", "振动：关"}, g().settingsMenu.items);
        } finally {
            e.stop();
        }
        // Settings are kept in a static array, so it is cleared by hand here. The restart reuses
        // e.rms, so the expected {1, 0} can only come from the store: sound turned off and then on
        // again, and vibration turned off.
        GameCanvas.settings = new byte[2]; // as in a new process
        e = Emulator.start("MainMidlet", e.rms);
        try {
            Game.untilMode(e, 101);
            assertArrayEquals(new byte[] {1, 0}, GameCanvas.settings);
        } finally {
            e.stop();
        }
    }

    /** Back on the title, 旧的回忆 loads the game saved before (the music was closed, not dropped). */
    @Test
    public void returnToTitleThenOldMemoriesRestoresTheSave() throws Exception {
        Emulator e = Game.map();
        try {
            press(e, "SOFT1", "SELECT");
            int x = GameCanvas.player.x, y = GameCanvas.player.y;
            Game.untilMode(e, 11);
            Game.hold(e, 5, 400);
            // Three DOWNs from the first entry reach the fourth, which returns to the title.
            press(e, "SOFT1", "DOWN", "DOWN", "DOWN", "SELECT");
            assertEquals(GameCanvas.MODE_TITLE, GameCanvas.gameMode);
            // DOWN then SELECT picks the title's second entry, 旧的回忆.
            press(e, "DOWN", "SELECT");
            untilOnMap(e);
            assertEquals(x, GameCanvas.player.x);
            assertEquals(y, GameCanvas.player.y);
        } finally {
            e.stop();
        }
    }

    /** A save RMS cannot write is not reported as saved, and the game goes back to the map. */
    @Test
    public void aFailedSaveIsNotReportedAsSaved() throws Exception {
        Emulator e = Game.map();
        try {
            // The path sits under the emulator's rms directory. The code deletes the store's file
            // and puts a directory with a child at that path in its place, so opening the file for
            // writing fails.
            File s1 = new File(e.rms, "suite-null/S1.rs");
            s1.delete();
            new File(s1, "x").mkdirs(); // the store's file cannot be written
            press(e, "SOFT1", "SELECT");
            assertEquals("失败", text(g().dialogScreen));
            // The failed save leaves canLoad false, so the menu does not offer to load the save it
            // could not write.
            assertFalse(g().canLoad);
            Game.untilMode(e, 11);
        } finally {
            e.stop();
        }
    }
}
