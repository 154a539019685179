/*
 * Checks the title, pause, upgrade and game-over menus by pressing keys and comparing
 * ImageBank.gameState and named fields after each step. The game boots once per class, and every
 * test starts from toTitle or loadStage, so no test depends on another's screen. The record store
 * named save does carry across tests, which is why some tests delete it first or write it with
 * saveGame. From play state 6, LEFT_SOFT opens state 8 and RIGHT_SOFT opens state 13.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import main.GameMIDlet;

public class MenuTest {
    @BeforeClass
    public static void boot() throws Exception {
        start();
        waitState(9, 90);
    }

    /**
     * deleteRecordStore throws when the store is missing; that case is ignored because either way
     * no save remains.
     */
    private static void deleteSave() {
        try {
            RecordStore.deleteRecordStore("save");
        } catch (Exception none) {
        }
    }

    /**
     * Values a fresh game must hold. Callers first set hp or soul to something else, so these
     * checks prove a reset.
     */
    private static void assertNewGameStats() throws Exception {
        assertEquals(0, getInt("stageNumber"));
        assertEquals(200, getInt("hp"));
        assertEquals(200, getInt("mp"));
        assertEquals(50, getInt("attack"));
        assertEquals(50, getInt("soul"));
    }

    @Test
    public void titleMenuStepsThroughSixItemsBothWaysAndWraps() throws Exception {
        toTitle();
        selectTitleItem(0);
        AnimatedSprite title = (AnimatedSprite) get("titleSprite");
        // Each RIGHT advances menuState by one modulo 6, and the title sprite's frame follows it.
        // The sixth press wraps to 0, and LEFT from 0 wraps to 5.
        for (int i = 1; i <= 6; i++) {
            press(RIGHT);
            assertEquals(i % 6, getInt("menuState"));
            assertEquals(13, title.action);
            assertEquals(i % 6, title.frameIndex);
        }
        press(LEFT);
        assertEquals(5, getInt("menuState"));
        assertEquals(5, title.frameIndex);
    }

    @Test
    public void newGameWithoutASaveLoadsStageZero() throws Exception {
        deleteSave();
        toTitle();
        selectTitleItem(0);
        set("hp", new Integer(3));
        press(FIRE);
        // State 12 may already have passed when this check runs, so reaching state 28 within 30
        // also passes.
        assertTrue(ImageBank.gameState == 12 || waitState(28, 30));
        assertNewGameStats();
        assertTrue(waitState(28, 40));
        assertEquals(0, getInt("scriptNum"));
    }

    @Test
    public void newGameWithASaveAsksFirst() throws Exception {
        // With a save present, FIRE on the first item asks first (state 19). RIGHT_SOFT goes back
        // to state 2 and LEFT_SOFT confirms.
        call("saveGame", new Class[0], new Object[0]);
        toTitle();
        selectTitleItem(0);
        press(FIRE);
        assertEquals(19, ImageBank.gameState);
        press(RIGHT_SOFT);
        assertEquals(2, ImageBank.gameState);
        press(FIRE);
        assertEquals(19, ImageBank.gameState);
        set("soul", new Integer(999));
        press(LEFT_SOFT);
        assertTrue(ImageBank.gameState == 12 || waitState(28, 30));
        assertNewGameStats();
    }

    @Test
    public void continueLoadsTheSavedGame() throws Exception {
        // Eight fields are saved, then three are overwritten, so every value that matches after
        // Continue must come from the save.
        Object[][] saved = { { "hp", new Integer(123) }, { "mp", new Integer(77) }, { "attack", new Integer(66) },
                { "soul", new Integer(500) }, { "stageNumber", new Integer(5) }, { "scriptNum", new Integer(7) },
                { "gotLingzhi", Boolean.TRUE }, { "killedGuiFuZi", Boolean.TRUE } };
        for (int i = 0; i < saved.length; i++) set((String) saved[i][0], saved[i][1]);
        call("saveGame", new Class[0], new Object[0]);
        set("hp", new Integer(1));
        set("stageNumber", new Integer(0));
        set("gotLingzhi", Boolean.FALSE);
        toTitle();
        selectTitleItem(1);
        press(FIRE);
        assertTrue(waitState(6, 40));
        for (int i = 0; i < saved.length; i++) assertEquals(saved[i][1], get((String) saved[i][0]));
        // Continue must also load images[53] and put the player first in layer 3.
        assertNotNull(ImageBank.images[53]);
        assertSame(player(), SpriteManager.layers[3][0]);
    }

    @Test
    public void continuingAndWalkingOnStaysInTheSavedStage() throws Exception {
        set("stageNumber", new Integer(3));
        set("scriptNum", new Integer(99));
        set("hp", new Integer(200));
        call("saveGame", new Class[0], new Object[0]);
        set("tempDoor", new Integer(0));
        toTitle();
        selectTitleItem(1);
        press(FIRE);
        assertTrue(waitState(6, 40));
        // Walking right for 15 frames must neither leave stage 3 nor change hp.
        hold(RIGHT, 15);
        frames(5);
        assertEquals(6, ImageBank.gameState);
        assertEquals(3, getInt("stageNumber"));
        assertEquals(200, getInt("hp"));
    }

    @Test
    public void helpAndAboutReturnToWhereTheyWereOpened() throws Exception {
        toTitle();
        selectTitleItem(3);
        press(FIRE);
        assertEquals(3, ImageBank.gameState);
        press(RIGHT_SOFT);
        assertEquals(2, ImageBank.gameState);
        selectTitleItem(4);
        press(FIRE);
        assertEquals(5, ImageBank.gameState);
        press(RIGHT_SOFT);
        assertEquals(2, ImageBank.gameState);

        // From play, LEFT_SOFT opens state 8. With menuSel 1 it opens the same state 3 as title
        // item 3, and RIGHT_SOFT from there returns to state 8 with the selection still at 1.
        loadStage(0);
        press(LEFT_SOFT);
        assertEquals(8, ImageBank.gameState);
        while (getInt("menuSel") != 1) press(DOWN);
        press(LEFT_SOFT);
        assertEquals(3, ImageBank.gameState);
        press(RIGHT_SOFT);
        assertEquals(8, ImageBank.gameState);
        assertEquals(1, getInt("menuSel"));
    }

    @Test
    public void pauseMenuGoesBackToPlayOrToTheCover() throws Exception {
        loadStage(0);
        press(LEFT_SOFT);
        assertEquals(8, ImageBank.gameState);
        press(RIGHT_SOFT);
        assertEquals(6, ImageBank.gameState);
        // With menuSel 0, LEFT_SOFT resumes play.
        press(LEFT_SOFT);
        while (getInt("menuSel") != 0) press(UP);
        press(LEFT_SOFT);
        assertEquals(6, ImageBank.gameState);
        press(LEFT_SOFT);
        // UP from 0 wraps menuSel to 2. LEFT_SOFT on that entry opens state 15, RIGHT_SOFT there
        // backs out to state 8, and two more LEFT_SOFT presses end in state 9.
        press(UP);
        assertEquals(2, getInt("menuSel"));
        press(LEFT_SOFT);
        assertEquals(15, ImageBank.gameState);
        press(RIGHT_SOFT);
        assertEquals(8, ImageBank.gameState);
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        assertEquals(9, ImageBank.gameState);
    }

    @Test
    public void gameOverPlaysOnOrReturnsToTheCover() throws Exception {
        loadStage(0);
        set("hp", new Integer(0));
        assertTrue(waitState(7, 5));
        press(LEFT_SOFT);
        assertEquals(6, ImageBank.gameState);
        assertEquals(200, getInt("hp"));
        assertEquals(200, getInt("mp"));
        set("mp", new Integer(10));
        set("hp", new Integer(-5));
        assertTrue(waitState(7, 5));
        press(RIGHT_SOFT);
        assertEquals(9, ImageBank.gameState);
        assertEquals(200, getInt("mp"));
    }

    @Test
    public void returnsToPlayOnStageThirtyOneLeaveThePlayerWhereHeStood() throws Exception {
        // Arriving on stage 31 with arriveThrough(31, 22, 99) puts the player at x 170. Resuming
        // from pause, from state 13 and from game over must each leave him there, and holding LEFT
        // afterwards shows he still moves.
        arriveThrough(31, 22, 99);
        waitState(6, 60);
        AnimatedSprite player = player();
        assertEquals(170, player.x);
        press(LEFT_SOFT);
        while (getInt("menuSel") != 0) press(UP);
        press(LEFT_SOFT);
        assertEquals(170, player.x);
        // From play, the first RIGHT_SOFT opens state 13 and the second returns to state 6.
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        assertEquals(6, ImageBank.gameState);
        assertEquals(170, player.x);
        set("hp", new Integer(0));
        assertTrue(waitState(7, 5));
        press(LEFT_SOFT);
        assertEquals(170, player.x);
        hold(LEFT, 3);
        assertTrue(player.x < 170);
    }

    @Test
    public void upgradeScreenSpendsSoulInStepsOfAHundred() throws Exception {
        loadStage(0);
        set("soul", new Integer(2000));
        set("hpLevel", new Integer(1));
        set("hpExp", new Integer(0));
        set("menuIndex", new Integer(0));
        press(RIGHT_SOFT);
        assertEquals(13, ImageBank.gameState);
        // Held RIGHT raises pendingSoul in steps of 100. Held LEFT lowers it to a floor of 0, and
        // held RIGHT again stops it at the 2000 available.
        hold(RIGHT, 3);
        assertTrue(getInt("pendingSoul") >= 200);
        hold(LEFT, 30);
        assertEquals(0, getInt("pendingSoul"));
        hold(RIGHT, 30);
        assertEquals(2000, getInt("pendingSoul"));
        // Spending 2000 soul at level 1 with no exp previews level 2 with 500 exp. LEFT_SOFT then
        // commits that and charges the full 2000.
        assertEquals(2, getInt("previewLevel"));
        assertEquals(500, getInt("previewExp"));
        press(LEFT_SOFT);
        assertEquals(2, getInt("hpLevel"));
        assertEquals(500, getInt("hpExp"));
        assertEquals(0, getInt("soul"));
        set("soul", new Integer(250));
        // With 250 soul, pendingSoul stops at 200, a whole number of hundreds, which leaves 50.
        hold(RIGHT, 10);
        assertEquals(200, getInt("pendingSoul"));
        press(LEFT_SOFT);
        assertEquals(50, getInt("soul"));
        // DOWN moves menuIndex from 0 to 1. UP twice goes to 0, then wraps to 3.
        press(DOWN);
        assertEquals(1, getInt("menuIndex"));
        press(UP);
        press(UP);
        assertEquals(3, getInt("menuIndex"));
        press(RIGHT_SOFT);
        assertEquals(6, ImageBank.gameState);
    }

    @Test
    public void hiddenDuringPlayThePauseTextShowsUntilAKey() throws Exception {
        loadStage(0);
        frames(5);
        ((GameMIDlet) Renderer.midlet).pauseApp();
        frames(2);
        int x = player().x, y = player().y;
        Image image = Image.createImage(240, 320);
        screen.paint(image.getGraphics());
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        int light = 0;
        // Counts pixels in rows 150 to 189 whose blue byte exceeds 0x80. More than 20 means the
        // pause text is drawn, and the pixel at (10, 280) must stay black.
        for (int i = 150 * 240; i < 190 * 240; i++) if ((pixels[i] & 0xFF) > 0x80) light++;
        assertTrue(light > 20);
        assertEquals(0, pixels[240 * 280 + 10] & 0xFFFFFF);
        // Five more frames must keep play state 6 and leave the player where he was.
        frames(5);
        assertEquals(6, ImageBank.gameState);
        assertEquals(x, player().x);
        assertEquals(y, player().y);
        press(FIRE);
        frames(2);
        screen.paint(image.getGraphics());
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        // After FIRE, the pixel at (200, 100) must no longer be black.
        assertTrue((pixels[240 * 100 + 200] & 0xFFFFFF) != 0);
    }

    @Test
    public void cornerTapsActAsSoftKeysAndKeysOneAndThree() throws Exception {
        loadStage(0);
        frames(5);
        // On the 240 by 320 screen, a bottom-left tap acts as LEFT_SOFT (state 8) and a
        // bottom-right tap as RIGHT_SOFT (back to state 6). Taps in the top corners start action
        // 3, the same action a held UP gives.
        tap(10, 300);
        assertEquals(8, ImageBank.gameState);
        tap(230, 300);
        assertEquals(6, ImageBank.gameState);
        tap(10, 10);
        assertEquals(3, player().action);
        frames(20);
        assertEquals(0, player().action);
        tap(230, 10);
        assertEquals(3, player().action);
    }

    /**
     * Presses and releases at one point, then syncs three times so that the caller's check sees
     * the tap already handled.
     */
    private static void tap(int x, int y) throws Exception {
        screen.pointerPressed(x, y);
        screen.pointerReleased(x, y);
        sync();
        sync();
        sync();
    }
}
