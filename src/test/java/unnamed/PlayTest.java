/*
 * Checks movement, attacks and HUD drawing on stage 0, which each test loads afresh after a single
 * boot. Tests watch the player's action number while stepping frames, and most polls have a frame
 * cap, so a stalled state fails an assertion rather than hanging.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
    /**
     * Digit keys are sent as their character codes.
     */
    static final int KEY0 = '0', KEY7 = '7', KEY8 = '8', KEY9 = '9';

    @BeforeClass
    public static void boot() throws Exception {
        start();
        waitState(9, 90);
    }

    @Before
    public void stageZero() throws Exception {
        loadStage(0);
        frames(5);
    }

    @Test
    public void walkJumpDoubleJumpFallAndLand() throws Exception {
        AnimatedSprite p = player();
        assertEquals(0, p.action);
        int x = p.x, ground = p.y, cam = Camera.cameraX;
        // Holding RIGHT walks (action 2). After 8 frames the player must be more than 40 px
        // further right, and the camera must have moved.
        screen.keyPressed(RIGHT);
        frames(3);
        assertEquals(2, p.action);
        frames(5);
        screen.keyReleased(RIGHT);
        sync();
        assertTrue(p.x > x + 40);
        assertTrue(Camera.cameraX > cam);
        frames(3);
        assertEquals(0, p.action);

        // A held UP jumps (action 3) to more than 40 px above the ground. The player then switches
        // to action 4 on the way down and lands back at the same y.
        hold(UP, 2);
        assertEquals(3, p.action);
        frames(2);
        assertTrue(p.y < ground - 40);
        for (int i = 0; i < 30 && p.action != 4; i++) frames(1);
        assertEquals(4, p.action);
        for (int i = 0; i < 40 && p.action != 0; i++) frames(1);
        assertEquals(ground, p.y);

        // A second UP press while still in action 3 switches to action 6.
        hold(UP, 2);
        press(UP);
        for (int i = 0; i < 20 && p.action == 3; i++) frames(1);
        assertEquals(6, p.action);
        for (int i = 0; i < 60 && p.action != 0; i++) frames(1);
        assertEquals(ground, p.y);
    }

    @Test
    public void attacksComboWeaponAndSkills() throws Exception {
        AnimatedSprite p = player();
        // Holding FIRE starts a combo action between 7 and 9 and reaches 12 while the key stays
        // down. With weaponMode on, the same hold gives 10 and then 11.
        screen.keyPressed(FIRE);
        sync();
        sync();
        assertTrue(p.action >= 7 && p.action <= 9);
        for (int i = 0; i < 20 && p.action != 12; i++) frames(1);
        screen.keyReleased(FIRE);
        assertEquals(12, p.action);
        for (int i = 0; i < 30 && p.action != 0; i++) frames(1);
        assertEquals(0, p.action);

        press(KEY0);
        assertEquals(Boolean.TRUE, get("weaponMode"));
        screen.keyPressed(FIRE);
        sync();
        sync();
        assertEquals(10, p.action);
        for (int i = 0; i < 20 && p.action != 11; i++) frames(1);
        screen.keyReleased(FIRE);
        assertEquals(11, p.action);
        for (int i = 0; i < 40 && p.action != 0; i++) frames(1);
        press(KEY0);
        assertEquals(Boolean.FALSE, get("weaponMode"));

        int[] skills = { KEY7, KEY8, KEY9 };
        // Keys 7, 8 and 9 start actions 13, 14 and 15. Each costs 20 mp and spawns, within 10
        // frames, a layer 4 sprite of resource 36, or 37 for key 9.
        for (int s = 0; s < 3; s++) {
            for (int i = 0; i < 40 && p.action != 0; i++) frames(1);
            int mp = getInt("mp");
            hold(skills[s], 1);
            assertEquals(13 + s, p.action);
            assertEquals(mp - 20, getInt("mp"));
            boolean spawned = false;
            for (int i = 0; i < 10 && !spawned; i++) {
                frames(1);
                for (int j = 0; j < SpriteManager.layers[4].length; j++)
                    spawned |= SpriteManager.layers[4][j].resourceId == (s == 2 ? 37 : 36);
            }
            assertTrue(spawned);
        }
        for (int i = 0; i < 40 && p.action != 0; i++) frames(1);
        set("idleTimer", new Integer(100));
        for (int i = 0; i < 10 && p.action != 1; i++) frames(1);
        assertEquals(1, p.action);
        screen.keyPressed(KEY0);
        for (int i = 0; i < 4; i++) {
            frames(1);
            assertEquals(Boolean.TRUE, get("weaponMode"));
        }
        screen.keyReleased(KEY0);
    }

    @Test
    public void fallingIntoThePitReturnsToTheCheckpointForTenHp() throws Exception {
        AnimatedSprite p = player();
        int hp = getInt("hp");
        // Placed at x 380 and walked right, the player falls. Once x is 300 or less, he must stand
        // at respawnX with 10 less hp.
        p.setPosition(380, p.y);
        hold(RIGHT, 5);
        for (int i = 0; i < 60 && p.x > 300; i++) frames(1);
        assertEquals(getInt("respawnX"), p.x);
        assertEquals(hp - 10, getInt("hp"));
    }

    @Test
    public void walkingOutwardFromTheEntryDoorStopsAtTheMapsEnd() throws Exception {
        // After arriveThrough(3, 6, 99), 25 frames of LEFT must leave the player below x 40 on the
        // same ground, still on stage 3 with 200 hp.
        arriveThrough(3, 6, 99);
        waitState(6, 60);
        frames(5);
        AnimatedSprite p = player();
        int ground = p.y;
        hold(LEFT, 25);
        frames(5);
        assertEquals(3, getInt("stageNumber"));
        assertEquals(200, getInt("hp"));
        assertTrue(p.x < 40);
        assertEquals(ground, p.y);
    }

    @Test
    public void hudBarsFollowHpAndMp() throws Exception {
        set("hp", new Integer(100));
        set("mp", new Integer(50));
        // After 14 frames the HUD is drawn into an off-screen 240 by 320 image, and pixels of
        // exactly 0xDC1E1E are counted. hp 100 gives 60 such pixels in row 5, and mp 50 gives 28
        // in row 12.
        frames(14);
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
        world().draw(image.getGraphics());
        int[] row = new int[240];
        image.getRGB(row, 0, 240, 0, 5, 240, 1);
        int red = 0;
        for (int i = 0; i < 240; i++) if ((row[i] & 0xFFFFFF) == 0xDC1E1E) red++;
        assertEquals(60, red);
        image.getRGB(row, 0, 240, 0, 12, 240, 1);
        red = 0;
        for (int i = 0; i < 240; i++) if ((row[i] & 0xFFFFFF) == 0xDC1E1E) red++;
        assertEquals(28, red);
    }
}
