/*
 * Checks doors and save points by walking the player into them, then reading back both the game's
 * fields and save record 0. walkInto places the player 60 px left of a target, lets him settle,
 * then holds right until he reaches it or play (state 6) ends. Each test loads its own stages
 * first, because all of them share one running game.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class DoorTest {
    @BeforeClass
    public static void boot() throws Exception {
        start();
        waitState(9, 90);
    }

    // The door with this id (own) or leading to this id
    private static AnimatedSprite door(int id, boolean own) {
        for (int i = 0; i < SpriteManager.layers[7].length; i++) {
            AnimatedSprite s = SpriteManager.layers[7][i];
            if (s.resourceId == 25 && (own ? s.subPhase : s.phase) == id) return s;
        }
        return null;
    }

    // hp, mp, attack, soul, stage, ...
    private static int savedInt(int index) throws Exception {
        // Skips index big-endian ints before reading one, so the record must hold at least index +
        // 1 ints or readInt throws.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Tools.loadRecord(0)));
        for (int i = 0; i < index; i++) in.readInt();
        return in.readInt();
    }

    private static void walkInto(AnimatedSprite target) throws Exception {
        // Fifteen frames let the player settle at the new spot before right is held.
        player().setPosition(target.x - 60, target.y);
        frames(15);
        screen.keyPressed(RIGHT);
        // Stops after at most 20 frames, or earlier once his x reaches the target or a door takes
        // the game out of play.
        for (int i = 0; i < 20 && ImageBank.gameState == 6 && player().x < target.x; i++) frames(1);
        screen.keyReleased(RIGHT);
        sync();
    }

    @Test
    public void aDoorSavesAndLoadsItsStageAtTheMatchingDoor() throws Exception {
        // On stage 0, the door leading to 2 must save stage 1 as soon as loading starts. It must
        // then place the player at the x of stage 1's door whose own id is 2, with no save notice
        // left.
        loadStage(0);
        frames(3);
        walkInto(door(2, false));
        assertTrue(waitState(12, 5));
        assertEquals(1, savedInt(4));
        assertTrue(waitState(6, 60));
        assertEquals(1, getInt("stageNumber"));
        assertEquals(door(2, true).x, player().x);
        assertEquals(0, getInt("saveMessageState"));
    }

    @Test
    public void hiddenDoorsOpenOnlyWithTheirCondition() throws Exception {
        // Each case is {stage, destination id, flag}. With the flag false, the door stays hidden
        // and walking into it keeps the game in play. With the flag true, it shows once the player
        // comes near again.
        Object[][] cases = { { new Integer(10), new Integer(24), "killedGuiFuZi" }, { new Integer(13), new Integer(42), "gotLingzhi" } };
        for (int c = 0; c < cases.length; c++) {
            set((String) cases[c][2], Boolean.FALSE);
            loadStage(((Integer) cases[c][0]).intValue());
            AnimatedSprite door = door(((Integer) cases[c][1]).intValue(), false);
            walkInto(door);
            frames(3);
            assertFalse(door.visible);
            assertEquals(6, ImageBank.gameState);
            set((String) cases[c][2], Boolean.TRUE);
            player().setPosition(door.x - 60, player().y);
            frames(2);
            assertTrue(door.visible);
        }
        // On stage 31 the door is hidden while boss 54 is in layer 5, and removing the boss
        // through the sprite manager shows it.
        loadStage(31);
        AnimatedSprite door = find(7, 25);
        frames(2);
        assertFalse(door.visible);
        ((SpriteManager) get("spriteManager")).removeSprite(find(5, 54));
        player().setPosition(door.x - 60, player().y);
        frames(2);
        assertTrue(door.visible);
    }

    @Test
    public void walkingBackThroughAnOpenedDoorStaysInTheStageEntered() throws Exception {
        // Each case is {stage, door to arrive through, stage expected, flag}. With the flag set,
        // walking right and then back left through a door must load the expected stage and stay in
        // play there for 20 frames.
        Object[][] cases = { { new Integer(11), new Integer(24), new Integer(10), "killedGuiFuZi" },
                { new Integer(14), new Integer(42), new Integer(13), "gotLingzhi" } };
        for (int c = 0; c < cases.length; c++) {
            set((String) cases[c][3], Boolean.TRUE);
            arriveThrough(((Integer) cases[c][0]).intValue(), ((Integer) cases[c][1]).intValue(), 99);
            hold(RIGHT, 15);
            frames(5);
            screen.keyPressed(LEFT);
            waitState(12, 60);
            screen.keyReleased(LEFT);
            assertTrue(waitState(6, 60));
            frames(20);
            assertEquals(6, ImageBank.gameState);
            assertEquals(cases[c][2], get("stageNumber"));
        }
    }

    @Test
    public void aSavePointSavesOnceAVisitAndShowsItsNotice() throws Exception {
        // The notice state is cleared and hp set to 150, so the record written must hold hp 150
        // and stage 3.
        loadStage(3);
        set("saveMessageState", new Byte((byte) 0));
        set("hp", new Integer(150));
        AnimatedSprite point = find(7, 26);
        walkInto(point);
        assertEquals(150, savedInt(0));
        assertEquals(3, savedInt(4));
        // The world is drawn onto a 240 x 320 image and a 10-row band from y 162 is read back.
        // More than 20 pixels with blue above 0x80 count as the notice, and the pixel at x 5 of
        // the first row must be black.
        Image image = Image.createImage(240, 320);
        world().draw(image.getGraphics());
        int[] pixels = new int[240 * 10];
        image.getRGB(pixels, 0, 240, 0, 162, 240, 10);
        int light = 0;
        for (int i = 0; i < pixels.length; i++) if ((pixels[i] & 0xFF) > 0x80) light++;
        assertTrue(light > 20);
        assertEquals(0, pixels[5] & 0xFFFFFF);
        set("hp", new Integer(120));
        player().setPosition(point.x - 100, point.y);
        frames(2);
        walkInto(point);
        assertEquals(150, savedInt(0));

        // Title item 1 then loads the save, restoring hp 150 on stage 3.
        toTitle();
        selectTitleItem(1);
        press(FIRE);
        assertTrue(waitState(6, 40));
        assertEquals(150, getInt("hp"));
        assertEquals(3, getInt("stageNumber"));
    }
}
