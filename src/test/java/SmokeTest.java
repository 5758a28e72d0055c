import static org.junit.Assert.*;
import org.junit.Test;

public class SmokeTest {
    @Test
    public void reachesLanguageScreen() throws Exception {
        final GameCanvas2 c = GameRun.start();
        assertNotNull(c);
        assertTrue(GameRun.waitFor(new GameRun.Check() { public boolean ok() { return c.titleScreen.screenState == 2; } }, 10));
    }
}
