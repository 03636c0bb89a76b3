import static org.junit.Assert.*;

import org.junit.Test;

/** The phone starts Main: the loading, the three splash screens, then the language menu. */
public class StartTest {
    @Test
    public void mainStartsAndReachesTheLanguageMenu() throws Exception {
        Phone.start();
        assertTrue(Main.screen instanceof ModoMenu);
        assertEquals(0, ModoMenu.state);
        assertNotNull(Main.display);
        // The splash screens last 2500 ms each on the wall clock.
        long end = System.currentTimeMillis() + 20000;
        while (ModoMenu.state != 1 && System.currentTimeMillis() < end) {
            Phone.tick();
            Thread.sleep(20);
        }
        assertEquals(1, ModoMenu.state);
        assertEquals(2, ModoMenu.splashPhase);
        assertEquals(1, GameCanvas.bottomEffectIndex);
        assertEquals("English", Main.texts[Menu.selectedIndex]);
    }
}
