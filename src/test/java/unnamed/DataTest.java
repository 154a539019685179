/*
 * Loads every stage from 0 to 33 in turn through the game's own loading and checks its data. For
 * each stage it checks the map size and tile images, that the player is the first sprite of layer
 * 3, and the images of its resource group. It also checks its doors, where the player starts, and
 * that the side walls hold a sprite his size. Boot waits for the cover and presses fire until the
 * title menu (state 2) appears.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

public class DataTest {
    @BeforeClass
    public static void boot() throws Exception {
        start();
        waitState(9, 80);
        pressUntil(FIRE, 2, 30);
    }

    @Test
    public void everyStageLoadsItsMapSpritesAndDoorsWithTheStartInsideItsWalls() throws Exception {
        // levelGroups[stage][0] is compared with a door's own id (subPhase) to find the door the
        // stage is entered by.
        byte[][] groups = (byte[][]) get("levelGroups");
        for (int stage = 0; stage < 34; stage++) {
            loadStage(stage);
            // stages 7 and 9 start their scripts on arrival
            assertTrue("stage " + stage, ImageBank.gameState == 6 || ImageBank.gameState == 28);
            Camera level = world().level;
            // A map shorter than 320 pixels, or one with no tile images, fails the stage.
            assertTrue("stage " + stage, level.pixelHeight >= 320 && level.tileImages.length > 0);
            assertSame(player(), SpriteManager.layers[3][0]);
            // Each image bank named by the stage's resource group must have its first frame
            // loaded.
            for (int i = 0; i < ResourceIndex.resourceGroups[stage].length; i++)
                assertNotNull("stage " + stage, ImageBank.images[ResourceIndex.resourceGroups[stage][i]][0]);
            int doors = 0, entry = 0;
            for (int i = 0; i < SpriteManager.layers[7].length; i++) {
                AnimatedSprite door = SpriteManager.layers[7][i];
                // Only bank-25 sprites count as doors. Each must map back to this stage through
                // stageForDoor and must not overlap the player at the start.
                if (door.resourceId == 25) {
                    doors++;
                    assertEquals("stage " + stage, stage, ((Byte) call("stageForDoor", new Class[] { byte.class }, new Object[] { new Byte(door.subPhase) })).intValue());
                    assertEquals("stage " + stage, Boolean.FALSE, call("intersects", new Class[] { AnimatedSprite.class, AnimatedSprite.class }, new Object[] { door, player() }));
                    if (door.subPhase == groups[stage][0]) entry = door.x;
                }
            }
            assertTrue("stage " + stage, doors > 0);
            // Map width in pixels, from the private column count times the tile width.
            int width = mapInt(level, "colCount") * mapInt(level, "tileWidth");
            // the start entry is not between the entry door and the end of the map it is near
            int end = entry < width / 2 ? 0 : width;
            // The product is positive only when the player's x is outside the span from entry to
            // end. For example, entry 100, end 0 and x 150 give 50 * 150 > 0. Arenas 31 to 33 are
            // skipped.
            if (stage < 31) assertTrue("stage " + stage, (player().x - entry) * (player().x - end) > 0);
            // at every height where his box is in the map, a sprite the player's size moved outward
            // from near either end stays in it
            for (int y = player().boxHeight; y < level.pixelHeight; y += 8) {
                for (int side = -1; side <= 1; side += 2) {
                    // Each probe starts 40 px inside the left or right edge, takes the player's
                    // box and gets velocity 60 pointing outward before one moveSprite call. Its
                    // box must still lie within 0 to width afterwards.
                    AnimatedSprite s = AnimatedSprite.create(0, side < 0 ? 40 : width - 40, y, (byte) 2);
                    s.boxWidth = player().boxWidth;
                    s.boxHeight = player().boxHeight;
                    s.velocityX = 60 * side;
                    level.moveSprite(s);
                    assertTrue("stage " + stage + " y " + y, s.x - s.boxWidth / 2 >= 0 && s.x + s.boxWidth / 2 < width);
                }
            }
        }
    }

    /**
     * Reads a private int field of the map by name.
     */
    private static int mapInt(Camera level, String name) throws Exception {
        Field f = Camera.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(level);
    }
}
