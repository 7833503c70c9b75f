import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import org.junit.Test;

/** The phone hides the game (another screen, a call) and shows it again: hideNotify/showNotify. */
public class PauseTest {
    /** Shows another screen (hidden) or the game again, and waits for the canvas to be told. */
    static void show(Emulator e, boolean game) throws Exception {
        Display.getDisplay(e.midlet).setCurrent(game ? MainMidlet.gameScreen : new Form("call"));
        Game.until(e, () -> MainMidlet.gameScreen.running == game, 5000);
        e.sync(); // hideNotify clears running first, then goes on on the event thread
    }

    /** From the start walks down-right to the monster at (16,14), talks past its cry, fights. */
    static Emulator battle() throws Exception {
        Emulator e = Game.map();
        GameCanvas g = MainMidlet.gameScreen;
        for (int i = 0; i < 40 && GameCanvas.gameMode == GameCanvas.MODE_MAP; i++) {
            Game.hold(e, g.player.y < 216 || i % 2 == 0 ? 5 : 1, 300);
        }
        Game.untilMode(e, 12);
        e.key("SELECT");
        Game.untilMode(e, 19);
        int frame = g.frameCount; // the battle's first frame (loadBattle) ends before the phone pauses
        Game.until(e, () -> g.frameCount > frame + 2, 5000);
        return e;
    }

    @Test
    public void pauseOnTheMapOpensTheSystemMenuAndResumesTheMapMusic() throws Exception {
        Emulator e = Game.map();
        try {
            GameCanvas g = MainMidlet.gameScreen;
            show(e, false);
            assertEquals(GameCanvas.MODE_SYSTEM_MENU, GameCanvas.gameMode);
            assertTrue(GameCanvas.mapMusic.player.getState() != Player.STARTED);
            show(e, true);
            assertEquals(Player.STARTED, GameCanvas.mapMusic.player.getState());
            Game.until(e, () -> g.systemMenu.tick > 3, 5000);
            e.key("SOFT1");
            assertEquals(GameCanvas.MODE_MAP, GameCanvas.gameMode);
        } finally {
            e.stop();
        }
    }

    @Test
    public void pauseInABattleShowsContinueWhichReturnsToTheBattleWithItsMusic() throws Exception {
        Emulator e = battle();
        try {
            GameCanvas g = MainMidlet.gameScreen;
            show(e, false);
            assertEquals(GameCanvas.MODE_PAUSED, GameCanvas.gameMode);
            assertTrue(GameCanvas.battleMusic.player.getState() != Player.STARTED);
            show(e, true);
            assertEquals(Player.STARTED, GameCanvas.battleMusic.player.getState());
            assertTrue(GameCanvas.mapMusic.player.getState() != Player.STARTED);
            Game.until(e, () -> g.pauseMenu.tick > 3, 5000);
            e.key("SELECT"); // 继续游戏
            assertEquals(GameCanvas.MODE_BATTLE, GameCanvas.gameMode);
        } finally {
            e.stop();
        }
    }

    @Test
    public void aSecondPauseWhileContinueIsShownStillReturnsToTheBattle() throws Exception {
        Emulator e = battle();
        try {
            GameCanvas g = MainMidlet.gameScreen;
            show(e, false);
            show(e, true);
            show(e, false); // a second call while 继续游戏 is shown
            show(e, true);
            Game.until(e, () -> g.pauseMenu.tick > 3, 5000);
            e.key("SELECT");
            assertEquals(GameCanvas.MODE_BATTLE, GameCanvas.gameMode);
        } finally {
            e.stop();
        }
    }
}
