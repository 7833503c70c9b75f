import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleTest {
    @Test
    public void bootsIntoTheTitleMenu() throws Exception {
        Emulator e = Game.title();
        try {
            assertEquals(101, GameCanvas.gameMode);
        } finally {
            e.stop();
        }
    }
}
