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

    @Test
    public void everyScriptRunsToItsEnd() throws Exception {
        int[] stages = { 0, 7, 9, 31, 31, 13, 24, 32, 32, 33, 33 };
        for (int script = 0; script <= 10; script++) {
            loadStage(stages[script]);
            set("scriptNum", new Integer(script));
            call("loadScript", new Class[] { int.class }, new Object[] { new Integer(script) });
            int end = script == 10 ? 9 : 6;
            for (int i = 0; i < 150 && ImageBank.gameState != end; i++) {
                if (Dialog.lineReady) press(FIRE);
                else hold(DOWN, 3);
            }
            assertEquals("script " + script, end, ImageBank.gameState);
            assertEquals(script == 10 ? 10 : script + 1, getInt("scriptNum"));
        }
    }
}
