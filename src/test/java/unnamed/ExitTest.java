/*
 * Chooses title item 5 and follows the exit: a first confirmation (state 17), the right soft key
 * back to the menu, a second confirmation (state 18), then the exit flag is set and the MIDlet is
 * destroyed with no platform request.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;

import main.GameMIDlet;

public class ExitTest {
    @Test
    public void exitAsksTwiceThenTheMidletEnds() throws Exception {
        start();
        // The proxy must be installed before exiting so that notifyDestroyed is recorded.
        watchPlatform();
        toTitle();
        selectTitleItem(5);
        press(FIRE);
        assertEquals(17, ImageBank.gameState);
        press(RIGHT_SOFT);
        assertEquals(2, ImageBank.gameState);
        press(FIRE);
        press(LEFT_SOFT);
        assertEquals(18, ImageBank.gameState);
        press(RIGHT_SOFT);
        frames(3);
        assertTrue(GameMIDlet.Exit);
        assertTrue(destroyed);
        assertTrue(platformRequests.isEmpty());
    }
}
