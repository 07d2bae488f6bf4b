import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashHandsOverToTheMenu() throws Exception {
        Emulator.start();
        assertTrue(Emulator.current() instanceof Sprite);
        assertTrue(Emulator.loopRanAfterSplash);
        assertNotNull(CustomFont.defaultFont);
    }
}
