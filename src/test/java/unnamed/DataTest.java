package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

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
    public void everyStageLoadsItsMapSpritesAndDoors() throws Exception {
        for (int stage = 0; stage < 34; stage++) {
            loadStage(stage);
            // stages 7 and 9 start their scripts on arrival
            assertTrue("stage " + stage, ImageBank.gameState == 6 || ImageBank.gameState == 28);
            Camera level = world().level;
            assertTrue("stage " + stage, level.pixelHeight >= 320 && level.tileImages.length > 0);
            assertSame(player(), SpriteManager.layers[3][0]);
            for (int i = 0; i < ResourceIndex.frameSequences[stage].length; i++)
                assertNotNull("stage " + stage, ImageBank.images[ResourceIndex.frameSequences[stage][i]][0]);
            int doors = 0;
            for (int i = 0; i < SpriteManager.layers[7].length; i++) {
                AnimatedSprite door = SpriteManager.layers[7][i];
                if (door.resourceId == 25) {
                    doors++;
                    assertEquals("stage " + stage, stage, ((Byte) call("stageForDoor", new Class[] { byte.class }, new Object[] { new Byte(door.subPhase) })).intValue());
                }
            }
            assertTrue("stage " + stage, doors > 0);
        }
    }
}
