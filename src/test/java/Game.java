import java.util.function.BooleanSupplier;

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
        Emulator e = Emulator.start("MainMidlet");
        untilMode(e, 101);
        return e;
    }

    /** 新的历程 from the title, skips the intro, and waits until the party stands on the map. */
    public static Emulator map() throws Exception {
        Emulator e = title();
        e.key("SELECT");
        untilMode(e, 10);
        // The skip key reads the intro's captions, which its first script line sets.
        until(e, () -> MainMidlet.gameScreen.itemOffsets != null, 15000);
        e.key("5");
        until(e, () -> GameCanvas.gameMode == 11 && MainMidlet.gameScreen.gameState2 == 5, 15000);
        return e;
    }
}
