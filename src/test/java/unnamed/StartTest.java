/*
 * Follows boot from state 1 to state 9 and checks that startImages[0] is released. FIRE must then
 * reach state 2 with title images loaded and the title sprite's frame matching menuState.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenCoverThenTitle() throws Exception {
        start();
        assertEquals(1, ImageBank.gameState);
        assertTrue(waitState(9, 90));
        assertNull(((javax.microedition.lcdui.Image[]) get("startImages"))[0]);
        frames(3);
        assertEquals(9, ImageBank.gameState);
        assertTrue(pressUntil(FIRE, 2, 30));
        assertNotNull(ImageBank.images[3][0]);
        AnimatedSprite title = (AnimatedSprite) get("titleSprite");
        frames(10);
        assertEquals(13, title.action);
        assertEquals(getInt("menuState"), title.frameIndex);
    }
}
