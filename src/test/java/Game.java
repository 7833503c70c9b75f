import java.util.function.BooleanSupplier;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Drives the game through the MIDlet as a player does: boot to the title, a new game to the map. */
public class Game {
    public static void until(Emulator e, BooleanSupplier done, int ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in mode " + GameCanvas.gameMode);
            }
            Thread.sleep(50);
            e.sync();
        }
    }

    public static void untilMode(Emulator e, int mode) throws Exception {
        until(e, () -> GameCanvas.gameMode == mode, 15000);
    }

    /** Starts the MIDlet and waits for the title menu. */
    public static Emulator title() throws Exception {
        // Statics are kept across starts in one JVM: a phone starts afresh.
        GameCanvas.gameState = null;
        GameCanvas.scriptState = 0; // a script left running by the last test would race the intro
        Emulator e = Emulator.start("MainMidlet");
        untilMode(e, 101);
        return e;
    }

    /** 新的历程 from the title, skips the intro, and waits until the party stands on the map. */
    public static Emulator map() throws Exception {
        return newGame(title());
    }

    /** 新的历程 from the title menu (mode 101) to the party on the map. */
    public static Emulator newGame(Emulator e) throws Exception {
        e.key("SELECT");
        untilMode(e, 10);
        // The intro's first script line (its captions) runs on the next frame; a key before it
        // finds no captions to skip.
        until(e, () -> MainMidlet.gameScreen.introImageNames != null, 15000);
        e.key("5");
        until(e, () -> GameCanvas.gameMode == GameCanvas.MODE_MAP && MainMidlet.gameScreen.scriptState == GameCanvas.SCRIPT_IDLE, 15000);
        return e;
    }

    /** Holds a key (the game's code: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN) for ms milliseconds: walking
     *  on the map goes on while a key is down. */
    public static void hold(Emulator e, int code, int ms) throws Exception {
        DisplayAccess d = MIDletBridge.getMIDletAccess(e.midlet).getDisplayAccess();
        d.keyPressed(code);
        Thread.sleep(ms);
        d.keyReleased(code);
        e.sync();
    }

    /** Holds the diagonal key toward (tx, ty) a short while at a time while the map has the keys. */
    public static void walk(Emulator e, int tx, int ty) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        Actor p = GameCanvas.player;
        while (GameCanvas.gameMode == GameCanvas.MODE_MAP && (Math.abs(p.x - tx) > 4 || Math.abs(p.y - ty) > 2)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("walk timed out");
            }
            hold(e, tx >= p.x ? (ty >= p.y ? 5 : 1) : (ty >= p.y ? 6 : 2), 60);
        }
    }
}
