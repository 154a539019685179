/*
 * Checks title menu item 2: it opens state 16 and RIGHT_SOFT backs out to state 2. Confirming with
 * LEFT_SOFT issues a platform request, sets GameMIDlet.Exit and destroys the midlet.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;

import main.GameMIDlet;

public class MoreGamesTest {
    @Test
    public void confirmOpensTheAddressAndEndsBackReturns() throws Exception {
        start();
        watchPlatform();
        toTitle();
        selectTitleItem(2);
        press(FIRE);
        assertEquals(16, ImageBank.gameState);
        press(RIGHT_SOFT);
        assertEquals(2, ImageBank.gameState);
        press(FIRE);
        assertEquals(16, ImageBank.gameState);
        press(LEFT_SOFT);
        frames(3);
        assertEquals("http://games.example/more", platformRequests.elementAt(0));
        assertTrue(GameMIDlet.Exit);
        assertTrue(destroyed);
    }
}
