/*
 * Drives the game's scripted scenes and checks that each script starts on the right arrival, shows
 * its expected effects and hands control back. Each test enters a stage with arrive, which sets
 * the stage and script numbers and passes through loading. run then presses fire on ready dialog
 * lines and holds down otherwise, while a watcher thread records which effects appeared, and
 * finally asserts the state the game reached. All tests share one running game and its static
 * state, so each one sets up its own stage and script number before checking the script number
 * left afterwards.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class CutsceneTest {
    /**
     * Boots the shared emulator once and waits up to 90 frames for state 9, the cover that
     * Emulator's toTitle starts from.
     */
    @BeforeClass
    public static void boot() throws Exception {
        start();
        waitState(9, 90);
    }

    /** Runs the script to its end, advancing dialog lines with fire, and notes what its steps showed. */
    private static Vector run(int end) throws Exception {
        // barHeight is a private static field, so it is read with getInt(null) on each poll; any
        // height above 0 counts as the bars being shown.
        final Field bars = ScriptRunner.class.getDeclaredField("barHeight");
        bars.setAccessible(true);
        final Vector seen = new Vector();
        // The watcher polls every 5 ms in its own thread, so effects that last only a few frames
        // are caught between key presses. An exception it hits is stored in seen instead of
        // failing the test, and assertShown's message then shows it.
        Thread watcher = new Thread(() -> {
            try {
                // The loop ends as soon as the game leaves state 28, so nothing shown after the
                // script hands back is recorded.
                while (ImageBank.gameState == 28) {
                    note(seen, bars.getInt(null) > 0, "bars");
                    note(seen, Dialog.lineReady, "dialog");
                    note(seen, !world().messages.isEmpty(), "message");
                    note(seen, Camera.showMessage, "text");
                    note(seen, find(9, 39) != null, "waves");
                    note(seen, player().action == 17, "pose");
                    Thread.sleep(5);
                }
            } catch (Exception e) {
                seen.addElement(e);
            }
        });
        watcher.start();
        // Runs at most 400 rounds. Fire advances a ready dialog line, and otherwise a one-frame
        // hold of down lets time pass. A script that never ends leaves the state unchanged, and
        // the assertion below fails.
        for (int i = 0; i < 400 && ImageBank.gameState == 28; i++) {
            if (Dialog.lineReady) press(FIRE);
            else hold(DOWN, 1);
        }
        // Gives the watcher up to a second to see the state change and stop before the result is
        // checked.
        watcher.join(1000);
        assertEquals(end, ImageBank.gameState);
        return seen;
    }

    private static void note(Vector seen, boolean shown, String what) {
        // Adds each effect once, the first time it is seen, so seen keeps the order in which
        // effects first appeared.
        if (shown && !seen.contains(what)) seen.addElement(what);
    }

    private static void assertShown(Vector seen, String what) {
        // what is a space-separated list, and each name must be in seen. For "bars dialog", "bars"
        // is checked first, then "dialog".
        for (int i = 0; i < what.split(" ").length; i++)
            assertTrue(what + " in " + seen, seen.contains(what.split(" ")[i]));
    }

    // Beats the boss with the player standing at the arena's door
    private static void killBoss(int bank) throws Exception {
        // The first frames let the arena settle before the player is moved to the x of the first
        // bank-25 sprite in layer 7, keeping his y. Setting the boss's stats[2] to 0 then ends the
        // fight, and up to 20 frames are allowed for play (state 6) to become the script state 28.
        frames(3);
        player().setPosition(find(7, 25).x, player().y);
        frames(2);
        find(5, bank).stats[2] = 0;
        for (int i = 0; i < 20 && ImageBank.gameState == 6; i++) frames(1);
        assertEquals(28, ImageBank.gameState);
    }

    @Test
    public void stageScriptsStartOnArrivalAndHandBackToPlay() throws Exception {
        // Stage 0 with script 0 must show bars, dialog, a message and the player's action 17, and
        // must move him from left of x 90 to at least 90.
        arrive(0, 0);
        int x = player().x;
        assertShown(run(6), "bars dialog message pose");
        assertTrue(player().x >= 90 && x < 90);
        // Afterwards scriptNum is 1 here. Stage 7 with script 0 leaves 2, stage 9 leaves 3, and
        // stage 13 with script 5 leaves 6.
        assertEquals(1, getInt("scriptNum"));

        arrive(7, 0);
        assertShown(run(6), "bars dialog waves");
        // The bank-39 sprites in layer 9, shown during stage 7's scene, are gone once it ends.
        assertNull(find(9, 39));
        assertEquals(2, getInt("scriptNum"));

        arrive(9, 0);
        assertShown(run(6), "bars text");
        assertEquals(3, getInt("scriptNum"));

        arrive(13, 5);
        assertShown(run(6), "dialog");
        assertEquals(6, getInt("scriptNum"));
    }

    @Test
    public void bossScriptsStartOnArrivalAndPlayToTheirEndWhenTheBossFallsAtTheDoor() throws Exception {
        // Each arena from 31 to 33 starts a scene on arrival. The boss is then beaten at the door,
        // and the closing scene must remove boss 54 from layer 5.
        arrive(31, 3);
        assertShown(run(6), "bars dialog");
        killBoss(54);
        assertShown(run(6), "message");
        assertNull(find(5, 54));
        assertEquals(5, getInt("scriptNum"));
        assertEquals(31, getInt("stageNumber"));
        // Holding right at the door passes through loading (state 12) and back into play on stage
        // 10.
        screen.keyPressed(RIGHT);
        waitState(12, 30);
        screen.keyReleased(RIGHT);
        assertTrue(waitState(6, 60));
        assertEquals(10, getInt("stageNumber"));

        arrive(32, 7);
        assertShown(run(6), "bars dialog");
        killBoss(55);
        assertShown(run(6), "message");
        // A few frames pass before the script number is checked.
        frames(3);
        assertEquals(9, getInt("scriptNum"));
        assertEquals(32, getInt("stageNumber"));

        arrive(33, 9);
        assertShown(run(6), "bars dialog");
        killBoss(56);
        // The last boss's closing scene ends in state 9, not in play, and the game is still there
        // three frames later.
        assertShown(run(9), "bars dialog text");
        assertNull(find(5, 56));
        frames(3);
        assertEquals(9, ImageBank.gameState);
        assertEquals(33, getInt("stageNumber"));
    }

    @Test
    public void scriptNineHandsBackToPlayOnArrivalThroughItsDoor() throws Exception {
        // Entering stage 33 through door 65 with script 9 places the player at x 120 and plays a
        // scene with bars and dialog that ends back in play.
        arriveThrough(33, 65, 9);
        assertEquals(120, player().x);
        assertShown(run(6), "bars dialog");
    }

    @Test
    public void stepsWithNothingToWaitForEndSoTheScriptFinishes() throws Exception {
        // A runner built directly, outside the game, gets five steps pushed onto its private
        // scriptQueue. Up to 20 calls of runScripts must finish it, so none of these steps may
        // wait on the game.
        ScriptRunner runner = new ScriptRunner();
        Field queue = ScriptRunner.class.getDeclaredField("scriptQueue");
        queue.setAccessible(true);
        String[][] steps = { { "28", "0", "0" }, { "11" }, { "13" }, { "23" }, { "24" } };
        for (int i = 0; i < steps.length; i++) ((Vector) queue.get(runner)).addElement(steps[i]);
        for (int i = 0; i < 20 && !runner.isFinished(); i++) runner.runScripts();
        assertTrue(runner.isFinished());
    }

    @Test
    public void theLingzhiStartsItsScript() throws Exception {
        // Moving the player onto the first bank-41 sprite in layer 7 must start its scene within
        // 10 frames. The scene shows a message and the pose, sets gotLingzhi and leaves scriptNum
        // at 7.
        arrive(24, 6);
        assertEquals(6, ImageBank.gameState);
        AnimatedSprite lingzhi = find(7, 41);
        player().setPosition(lingzhi.x, lingzhi.y);
        for (int i = 0; i < 10 && ImageBank.gameState == 6; i++) frames(1);
        assertShown(run(6), "message pose");
        assertEquals(Boolean.TRUE, get("gotLingzhi"));
        assertEquals(7, getInt("scriptNum"));
    }
}
