/*
 * Drives fight scenarios through the emulator. A one-time boot waits for game state 9, then each
 * test starts on stage 1 with one resource 48 enemy standing 30 px right of the player. The tests
 * read and write game fields by name through get, set and call, and advance time with frames, so
 * the enemy, the player and the sprite layers are shared between setup and test body. The tests
 * use layer 5 for enemies and layer 7 for dropped pickups.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FightTest {
    AnimatedSprite enemy;

    @BeforeClass
    public static void boot() throws Exception {
        start();
        waitState(9, 90);
    }

    // Stage 1 with only its bank 48 enemy left, the player 30 px to its left and facing it
    @Before
    public void faceOneEnemy() throws Exception {
        loadStage(1);
        frames(3);
        SpriteManager sprites = (SpriteManager) get("spriteManager");
        // Walks backwards so that removing a sprite does not shift the entries still to be
        // visited. If several sprites have resource 48, the one at the lowest index ends up in
        // enemy.
        for (int i = SpriteManager.layers[5].length - 1; i >= 0; i--) {
            if (SpriteManager.layers[5][i].resourceId == 48) enemy = SpriteManager.layers[5][i];
            else sprites.removeSprite(SpriteManager.layers[5][i]);
        }
        enemy.cooldown = 0;
        player().setPosition(enemy.x - 30, enemy.y);
        frames(2);
    }

    @Test
    public void meleeDamageFollowsTheFormulaUntilTheEnemyDies() throws Exception {
        java.util.Vector seen = new java.util.Vector();
        // Presses fire only while the player idles (action 0) and puts him back 30 px left of the
        // enemy on each pass. It logs every distinct enemy stats[2] value in the order seen, and
        // stops once layer 5 is empty or after 400 passes.
        for (int i = 0; i < 400 && SpriteManager.layers[5].length > 0; i++) {
            if (player().action == 0) screen.keyPressed(FIRE);
            Thread.sleep(20);
            screen.keyReleased(FIRE);
            player().setPosition(enemy.x - 30, player().y);
            Integer hp = new Integer(enemy.stats[2]);
            if (!seen.contains(hp)) seen.addElement(hp);
        }
        // attack 50 and defense 10 against attack 20 and defense 0: 30 + 8 - 0 - 2 = 36 a hit
        assertEquals(0, SpriteManager.layers[5].length);
        // Each hit takes 36: 100 - 36 = 64, 64 - 36 = 28 and 28 - 36 = -8, the last value seen
        // before the enemy is removed.
        assertEquals(new Integer(100), seen.elementAt(0));
        assertEquals(new Integer(64), seen.elementAt(1));
        assertEquals(new Integer(28), seen.elementAt(2));
        assertEquals(new Integer(-8), seen.elementAt(3));
    }

    @Test
    public void anEnemyAttackHurtsThePlayer() throws Exception {
        int hp = getInt("hp");
        // Polls one frame at a time, for up to 150 frames, until hp changes, then expects a single
        // drop of 10.
        for (int i = 0; i < 150 && getInt("hp") == hp; i++) frames(1);
        assertEquals(hp - 10, getInt("hp"));
    }

    @Test
    public void pickupsFlyToThePlayerAndGrantSoulHpOrMp() throws Exception {
        ((SpriteManager) get("spriteManager")).removeSprite(enemy);
        // stats and gains are indexed by the pickup's action: 0 is mp, 1 is hp and 2 is soul.
        // Resource 28 earns the second gain and 29 the first, so a resource 28 soul pickup adds
        // 200.
        String[] stats = { "mp", "hp", "soul" };
        int[][] gains = { { 10, 20 }, { 10, 20 }, { 100, 200 } };
        for (int n = 0; n < 6; n++) {
            set("hp", new Integer(100));
            set("mp", new Integer(100));
            set("soul", new Integer(0));
            AnimatedSprite item = null;
            // dropItems may yield nothing usable, so it is retried up to 50 times until a resource
            // 28 or 29 sprite shows up in layer 7.
            for (int i = 0; i < 50 && item == null; i++) {
                call("dropItems", new Class[] { AnimatedSprite.class }, new Object[] { enemy });
                for (int j = 0; j < SpriteManager.layers[7].length; j++)
                    if (SpriteManager.layers[7][j].resourceId == 28 || SpriteManager.layers[7][j].resourceId == 29) item = SpriteManager.layers[7][j];
            }
            // Other 28 and 29 pickups are removed so that only the chosen one can change the stat
            // being watched.
            for (int j = SpriteManager.layers[7].length - 1; j >= 0; j--)
                if (SpriteManager.layers[7][j] != item && SpriteManager.layers[7][j].resourceId >= 28 && SpriteManager.layers[7][j].resourceId <= 29)
                    ((SpriteManager) get("spriteManager")).removeSprite(SpriteManager.layers[7][j]);
            int before = getInt(stats[item.action]);
            // Placed 50 px right of and 60 px above the player; the test then waits up to 60
            // frames for the stat to change.
            item.setPosition(player().x + 50, player().y - 60);
            for (int i = 0; i < 60 && getInt(stats[item.action]) == before; i++) frames(1);
            assertEquals(before + gains[item.action][item.resourceId == 28 ? 1 : 0], getInt(stats[item.action]));
        }
    }
}
