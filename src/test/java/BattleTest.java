import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Random;
import javax.microedition.media.Player;
import org.junit.After;
import org.junit.Test;

/**
 * Battles on the shipped data: the 魔物 at (16,14) of 青石村 runs foe.s
 * (z2, e1,5, D), so the hero and 阿兰 (start.s: 8R1=2) fight 魔物 + 2 妖狼. 阿兰's bar is held
 * (charge rate 0) where his turns are not under test, and so are the enemies (actionSpeed 0)
 * where theirs are not, so that no other turn takes the hero's command bar away between the keys.
 */
public class BattleTest {
    private Emulator e;
    private GameCanvas g;

    @After
    public void stop() throws Exception {
        GameCanvas.random = new Random();
        GameCanvas.ignoreKeys = false; // static: a battle cut short by a failure would drop the next test's keys
        if (e != null) {
            e.stop();
        }
    }

    /** (New game;) down the west side, then east into the monster: foe.s shows its line. */
    private void bump() throws Exception {
        if (e == null) {
            e = Game.map();
            g = MainMidlet.gameScreen;
        }
        Game.walk(e, 64, 226);
        Game.walk(e, 320, 226);
        Game.untilMode(e, 12);
    }

    private void started() throws Exception {
        Game.until(e, () -> GameCanvas.gameMode == GameCanvas.MODE_BATTLE && g.busy, 10000);
    }

    /** A battle at its first command bar. */
    private void battle(boolean hold) throws Exception {
        bump();
        GameCanvas.chargeRate[1] = GameCanvas.chargeRate[2] = 0; // the companion's bar stays
        e.key("SELECT");
        started();
        ready();
        if (hold) {
            for (Actor a : GameCanvas.enemyUnits) {
                a.actionSpeed = 0;
            }
        }
    }

    private void ready() throws Exception {
        Game.until(e, () -> g.actionMenu != null, 20000);
    }

    /** Entry n of 攻击 魔法 防御 物品 逃跑 on the next command bar. */
    private void command(int n) throws Exception {
        ready();
        for (int i = 0; i < n; i++) {
            e.key("RIGHT");
        }
        e.key("SELECT");
    }

    /** win.s has run to its end (the script state is static: a test left mid-script would run
     *  its rest in the next test's game). */
    private boolean over() {
        return GameCanvas.gameMode == GameCanvas.MODE_MAP && GameCanvas.scriptState == GameCanvas.SCRIPT_IDLE && g.getVariableValue("win") == 1;
    }

    private void settled() throws Exception {
        Game.until(e, () -> GameCanvas.currentScene == GameCanvas.STATE_NONE && !GameCanvas.ignoreKeys, 10000);
    }

    /** The hero's loss to the next blow, after the enemy at index 0 is made ready. Every roll is
     *  0, so the blow hits the first living member by attack x 100 % less defence x 95 %. */
    private int blow() throws Exception {
        int hp = GameCanvas.currentHp[0];
        GameCanvas.random = fixed(0);
        g.actionPoints[0] = 99;
        Game.until(e, () -> GameCanvas.currentHp[0] != hp && GameCanvas.currentScene != GameCanvas.SCENE_ENEMY_STRIKE, 20000);
        GameCanvas.random = new Random();
        return hp - GameCanvas.currentHp[0];
    }

    private int pixels(int rgb) throws Exception {
        BufferedImage s = e.screen();
        int n = 0;
        for (int y = 0; y < s.getHeight(); y++) {
            for (int x = 0; x < s.getWidth(); x++) {
                n += (s.getRGB(x, y) & 0xffffff) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    private static Random fixed(final int roll) {
        return new Random() {
            public int nextInt() {
                return roll;
            }
        };
    }

    private static void within(int low, int high, int value) {
        assertTrue(value + " not in " + low + ".." + high, value >= low && value <= high);
    }

    @Test
    public void bumpingTheMonsterStartsTheBattle() throws Exception {
        bump();
        assertEquals("魔物", g.messageTitle);
        e.key("SELECT");
        started();
        assertEquals("魔物", GameCanvas.enemyUnits[0].name);
        assertEquals("妖狼", GameCanvas.enemyUnits[1].name);
        assertEquals("妖狼", GameCanvas.enemyUnits[2].name);
        assertArrayEquals(GameCanvas.activeEntities.toArray(), GameCanvas.playerUnits); // with 阿兰
        assertEquals(Player.STARTED, GameCanvas.battleMusic.player.getState());
        assertTrue(GameCanvas.mapMusic.player.getState() != Player.STARTED);
        // Three 16x24 enemy sprites (mon.i) and the hero's gauge frame (/hp.i) with its bars.
        assertEquals(3 * 16 * 24, pixels(0xa02080));
        assertTrue(pixels(0x202020) > 0);
    }

    @Test
    public void barsFillAndTheCommandBarComes() throws Exception {
        bump();
        e.key("SELECT");
        started();
        int hero = GameCanvas.heroActionGauge[0];
        int foe = g.actionPoints[1];
        Game.until(e, () -> GameCanvas.heroActionGauge[0] > hero && g.actionPoints[1] > foe, 5000);
        ready();
        assertArrayEquals(new String[] {"攻击", "魔法", "防御", "物品", "逃跑"}, g.actionMenu.hints);
        assertEquals(100, GameCanvas.heroActionGauge[0]);
        // The 魔物's blow (scenes 54, 55): attack 15 less the hero's defence 10 x 95 %.
        assertEquals(6, blow());
        settled();
        command(0);
        assertEquals(0, g.activeMemberIdx);
    }

    @Test
    public void attackHitsTheChosenEnemyAndAKillLeavesTheLists() throws Exception {
        battle(true);
        command(0);
        assertTrue(GameCanvas.enemyUnits[0].selected);
        e.key("DOWN");
        assertEquals(1, g.activeMemberIdx);
        e.key("UP");
        assertEquals(0, g.activeMemberIdx);
        e.key("SELECT");
        Game.until(e, () -> GameCanvas.currentScene == GameCanvas.SCENE_HERO_STRIKE, 5000);
        assertTrue(pixels(0xffff00) > 0); // the damage number
        settled();
        // Attack 40 x 100-105 % less the 魔物's defence 5 x 95-100 %.
        within(35, 38, 60 - GameCanvas.enemyUnits[0].hp);
        // A blow that the defence outweighs still deals 10-19.
        Actor wolf = GameCanvas.enemyUnits[1];
        wolf.defense = 100;
        wolf.hp = 10;
        command(0);
        e.key("DOWN");
        e.key("SELECT");
        Game.until(e, () -> wolf.isDead && g.effects.size() > 0, 5000);
        within(10, 19, g.damage);
        // The kill's burst (40 sparks living 0-19 updates) ends with its last spark.
        AnimatedSprite[] burst = new AnimatedSprite[1];
        Game.until(e, () -> {
            for (Object o : g.effects.toArray()) {
                burst[0] = ((AnimatedSprite) o).particles.length == 40 ? (AnimatedSprite) o : burst[0];
            }
            return burst[0] != null;
        }, 5000);
        Game.until(e, () -> burst[0].finished, 5000);
        for (Particle p : burst[0].particles) {
            assertTrue(p.dead);
        }
        settled();
        assertArrayEquals(new int[] {2, 0, 2, -1}, g.livingEnemies);
        command(0);
        e.key("DOWN");
        assertEquals(2, g.activeMemberIdx);
    }

    @Test
    public void magicChecksTheMpAndDamagesOrHeals() throws Exception {
        battle(true);
        g.choiceCounts[0] = -1; // none learned: the list is not opened
        command(1);
        assertEquals("没有任何技能", String.join("", GameCanvas.dialogLines));
        assertEquals(GameCanvas.MODE_BATTLE, GameCanvas.gameMode);
        // Two skills: slot 0 skill 2 (MP 12, 50 damage), slot 1 skill 0 (MP 8, heals 80).
        g.skillSlots[0][0] = 2;
        g.skillSlots[0][1] = 0;
        g.choiceCounts[0] = 1;
        GameCanvas.currentMp[0] = 20;
        GameCanvas.currentHp[0] = 100;
        e.key("SELECT"); // the bar still stands on 魔法
        assertEquals(GameCanvas.MODE_BATTLE_SKILLS, GameCanvas.gameMode);
        e.key("SELECT");
        assertTrue(GameCanvas.enemyUnits[0].selected);
        e.key("SELECT");
        Game.until(e, () -> GameCanvas.enemyUnits[0].hp == 10, 10000);
        settled();
        assertEquals(8, GameCanvas.currentMp[0]);
        command(1);
        e.key("SELECT");
        assertEquals("法力不足，无法使用此武术！", String.join("", GameCanvas.dialogLines));
        assertEquals(-1, g.activeMemberIdx);
        e.key("DOWN");
        e.key("SELECT");
        assertTrue(g.targetingParty); // a heal chooses among the party
        e.key("SELECT");
        Game.until(e, () -> GameCanvas.currentHp[0] == 180, 10000);
        assertEquals(0, GameCanvas.currentMp[0]);
    }

    @Test
    public void defendEndsTheTurnAndSoftensTheNextBlow() throws Exception {
        battle(false);
        command(2);
        assertNull(g.actionMenu);
        assertEquals(-1, g.queueLength);
        assertEquals(0, g.defendingMember);
        // Defence 10 x 95 % is a quarter stronger against one blow of the 魔物 (6 bare).
        assertEquals(4, blow());
        settled();
        assertEquals(6, blow());
    }

    @Test
    public void anItemFromTheGridRestoresTheChosenMember() throws Exception {
        battle(true);
        g.itemCounts[22] = 1; // 小红瓶: 100 HP
        GameCanvas.currentHp[0] = 100;
        command(3);
        assertEquals(GameCanvas.MODE_ITEMS, GameCanvas.gameMode);
        Game.until(e, () -> g.bagDetailMenu.tick > 3, 5000);
        e.key("SELECT");
        assertEquals(GameCanvas.MODE_MEMBER_PICKER, GameCanvas.gameMode);
        Game.until(e, () -> g.memberPickerMenu.tick > 3, 5000);
        e.key("SELECT");
        assertEquals(200, GameCanvas.currentHp[0]);
        assertEquals(0, g.itemCounts[22]);
        e.key("SOFT1");
        assertEquals(GameCanvas.MODE_BATTLE, GameCanvas.gameMode);
        assertNotNull(g.actionMenu);
    }

    @Test
    public void fleeFailsOrLeavesAboutHalfTheTime() throws Exception {
        battle(true);
        GameCanvas.random = fixed(1); // an odd roll fails
        command(4);
        GameCanvas.random = new Random();
        assertEquals("撤退失败！", String.join("", GameCanvas.dialogLines));
        assertEquals(GameCanvas.MODE_BATTLE, GameCanvas.gameMode);
        assertNull(g.actionMenu);
        assertEquals(-1, g.queueLength); // the turn is lost
        GameCanvas.random = fixed(2); // an even roll leaves
        command(4);
        GameCanvas.random = new Random();
        assertEquals(GameCanvas.MODE_MAP, GameCanvas.gameMode);
        assertNull(GameCanvas.enemyUnits);
        assertEquals(Player.STARTED, GameCanvas.mapMusic.player.getState());
        assertTrue(GameCanvas.battleMusic.player.getState() != Player.STARTED);
        // The map's scripts run again: the monster's script starts at the next bump.
        Game.walk(e, 320, 226);
        Game.untilMode(e, 12);
    }

    @Test
    public void victoryGivesRewardsExperienceAndALevel() throws Exception {
        battle(true);
        int monster = g.contactEntityId;
        for (Actor a : GameCanvas.enemyUnits) {
            a.hp = 1;
        }
        g.exp[0] = 995; // level 2 goes up at 1000
        for (int i = 0; i < 3; i++) {
            command(0);
            e.key("SELECT");
            settled();
        }
        Game.until(e, () -> g.battleOver, 5000);
        // Experience: attacks 15 + 12 + 12 x 100-105 % / (3 enemies - 1).
        int gain = g.exp[0] - 995;
        within(19, 20, gain);
        assertTrue(g.rewardLines[0].startsWith("得到"));
        assertArrayEquals(new String[] {"勇者 经验：+" + gain, "阿兰 经验：+" + gain},
                new String[] {g.rewardLines[1], g.rewardLines[2]});
        assertEquals(gain, g.exp[1]);
        assertArrayEquals(new String[] {"勇者 升级至：3"}, g.levelUpLines);
        assertEquals(3, g.levels[0]);
        assertEquals(1000, g.lastLevelUpExp[0]);
        // Hero growth 105/102/105/104 %: HP 300, MP 50, attack 40, defence 10; HP and MP refilled.
        assertArrayEquals(new int[] {315, 51, 42, 10, 315, 51}, new int[] {GameCanvas.maxHp[0],
                GameCanvas.maxMp[0], g.baseDamages[0], g.heroDefense[0],
                GameCanvas.currentHp[0], GameCanvas.currentMp[0]});
        Game.until(e, () -> g.resultMenu != null && "勇者 升级至：3".equals(g.resultMenu.items[0]), 5000);
        // win.s: the monster leaves, win=1, its message; the map music again.
        Game.until(e, () -> over(), 10000);
        assertNull(g.getEntity(monster));
        assertEquals(Player.STARTED, GameCanvas.mapMusic.player.getState());
    }

    @Test
    public void defeatEndsInTheRankOrReviveMenu() throws Exception {
        battle(false);
        GameCanvas.currentHp[0] = GameCanvas.currentHp[1] = 1;
        blow();
        // The hero falls; the battle goes on until 阿兰 falls too.
        assertTrue(GameCanvas.player.isDead);
        assertNull(g.resultMenu);
        g.actionPoints[1] = 99;
        Game.until(e, () -> g.resultMenu != null, 10000);
        assertArrayEquals(new String[] {"战斗失败"}, g.resultMenu.items);
        Game.untilMode(e, 89);
        assertTrue(String.join("", g.noticeLines).startsWith("游戏结束！"));
        e.key("SELECT");
        assertEquals(GameCanvas.MODE_RANK_REVIVE, GameCanvas.gameMode);
        assertArrayEquals(new String[] {"排名", "复活"}, g.menu.items);
    }

    @Test
    public void aLoneEnemyGivesItsWholeAttackAsExperience() throws Exception {
        bump();
        // foe.s runs a line a frame after its message: z2, e1,5, D. Setting z back to 0 before D
        // gives the actor-led battle without z: the 魔物 alone.
        e.code(20);
        for (int i = 0; i < 5000 && g.enemyCount != 2; i++) {
            Thread.sleep(1);
        }
        g.enemyCount = 0;
        started();
        assertEquals(1, GameCanvas.enemyUnits.length);
        GameCanvas.enemyUnits[0].hp = 1;
        command(0);
        e.key("SELECT");
        Game.until(e, () -> over(), 15000);
        assertEquals(700 + 15, g.exp[0]); // attack 15 x 100-105 % / 1
    }

    @Test
    public void aMemberOutOfRoleOrderGetsItsCommandBarAgain() throws Exception {
        e = Game.map();
        g = MainMidlet.gameScreen;
        // 阿兰 (role 1) leaves as script d1,false does, 莉娜 (role 2) joins: she is party member 1.
        g.toggleUnitSelection(1, false);
        Actor lina = new Actor(2, 50);
        lina.inParty = true;
        GameCanvas.entities.addElement(lina);
        GameCanvas.activeEntities.addElement(lina);
        battle(true);
        GameCanvas.chargeRate[2] = GameCanvas.chargeRate[0]; // her bar fills again
        assertArrayEquals(new Actor[] {GameCanvas.player, lina}, GameCanvas.playerUnits);
        // The hero, 莉娜, the hero attack; then 莉娜's turn comes again.
        int[] turns = {0, 1, 0, 1};
        for (int i = 0; i < turns.length; i++) {
            ready();
            assertEquals(turns[i], g.activeQueue[0]);
            if (i < 3) {
                command(0);
                e.key("SELECT");
                settled();
            }
        }
    }
}
