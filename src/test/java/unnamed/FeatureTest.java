/*
 * Checks stage features by placing the player next to them and letting frames pass. It covers the
 * whale over the waves, the descending bridge of stage 16, the rolling stone, spikes and hidden
 * checkpoint, each boss's attacks, and the flags set by beating boss one and taking the lingzhi.
 * Tests load their own stages through Emulator in one shared game and read positions and fields
 * after fixed frame counts.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class FeatureTest {
    @BeforeClass
    public static void boot() throws Exception {
        start();
        waitState(9, 90);
    }

    // Keeps the player on the arena's ground, distance px from the boss, until the bank appears
    private static boolean appears(int layer, int bank, int frameCount, int distance) throws Exception {
        // The boss follows from the bank: 44 means boss 55, banks from 46 up mean boss 56, and any
        // other bank means boss 54. With distance 0 the player is not moved. Otherwise he is put
        // at y 271, distance px left of the boss, or right of it when left would fall below x 20.
        AnimatedSprite boss = find(5, bank == 44 ? 55 : bank >= 46 ? 56 : 54);
        for (int i = 0; i < frameCount; i++) {
            if (distance != 0) player().setPosition(boss.x - distance >= 20 ? boss.x - distance : boss.x + distance, 271);
            set("hp", new Integer(200));
            frames(1);
            // For bank 46, a bank-47 sprite in the layer also counts as a success.
            if (find(layer, bank) != null || bank == 46 && find(layer, 47) != null) return true;
        }
        return false;
    }

    @Test
    public void theWhaleCarriesThePlayerOverTheWavesOfStagesSevenToNine() throws Exception {
        loadStage(7);
        // The player is put 7 px above the whale. After 15 frames the whale must have moved more
        // than 20 px right with him within 40 px of it, the respawn point about 70 px behind it,
        // and waveFrame changing.
        AnimatedSprite whale = find(11, 34);
        int start = whale.x;
        player().setPosition(whale.x, whale.y - 7);
        frames(15);
        assertTrue(whale.x > start + 20);
        assertTrue(Math.abs(player().x - whale.x) < 40);
        assertEquals(whale.x - 70, getInt("respawnX"), 4);
        int wave = getInt("waveFrame");
        frames(2);
        assertTrue(wave != getInt("waveFrame"));
    }

    @Test
    public void aPlayerWhoWalksOffTheWhalesFrontRespawnsOnItsBack() throws Exception {
        // Walking right off the whale's front through door 16 on stage 8 costs exactly 10 hp.
        // Twenty-five frames later he stands 7 px above the whale with no further loss.
        arriveThrough(8, 16, 99);
        waitState(6, 60);
        AnimatedSprite whale = find(11, 34);
        screen.keyPressed(RIGHT);
        for (int i = 0; i < 80 && getInt("hp") == 200; i++) frames(1);
        screen.keyReleased(RIGHT);
        sync();
        assertEquals(190, getInt("hp"));
        frames(25);
        assertEquals(190, getInt("hp"));
        assertEquals(whale.y - 7, player().y);
        assertTrue(Camera.isAbovePlatform(player(), whale));
    }

    @Test
    public void theBridgeCarriesDownAPlayerWhoWalksOntoIt() throws Exception {
        // Walking right from door 46 on stage 16 starts the bridge down from y 102, and once it
        // reaches 230 the player still rides 7 px above it.
        arriveThrough(16, 46, 99);
        waitState(6, 60);
        AnimatedSprite bridge = find(11, 33);
        screen.keyPressed(RIGHT);
        for (int i = 0; i < 30 && bridge.y == 102; i++) frames(1);
        frames(15);
        screen.keyReleased(RIGHT);
        sync();
        for (int i = 0; i < 80 && bridge.y < 230; i++) frames(1);
        assertTrue(bridge.y >= 230);
        assertEquals(bridge.y - 7, player().y);
    }

    @Test
    public void aDoubleJumpAtTheLedgesWallStaysInStageSixteen() throws Exception {
        // Holding left with two jumps must land the player at y 95 with x below 40 and no hp lost.
        arriveThrough(16, 46, 99);
        waitState(6, 60);
        AnimatedSprite p = player();
        screen.keyPressed(LEFT);
        frames(12);
        hold(UP, 2);
        frames(1);
        hold(UP, 2);
        frames(30);
        screen.keyReleased(LEFT);
        sync();
        assertEquals(200, getInt("hp"));
        assertEquals(95, p.y);
        assertTrue(p.x < 40);
    }

    @Test
    public void theBridgeDescendsWhileItsBandIsClear() throws Exception {
        // Once the player rides it, the bridge keeps descending with bridgeMoving set and ends
        // within 10 px of y 239.
        loadStage(16);
        AnimatedSprite bridge = find(11, 33);
        int top = bridge.y;
        frames(3);
        player().setPosition(bridge.x, top - 7);
        frames(20);
        assertTrue(bridge.y > top + 20);
        assertEquals(Boolean.TRUE, get("bridgeMoving"));
        assertEquals(bridge.y - 7, player().y, 3);
        for (int i = 0; i < 80 && bridge.y < 230; i++) frames(1);
        frames(5);
        assertTrue(Math.abs(bridge.y - 239) < 10);
    }

    @Test
    public void theRollingStoneFallsRollsAndHurts() throws Exception {
        // Standing 15 px right of the stone at y 223 switches it to action 1 at y 224. Three
        // frames later it has moved right and hp has dropped.
        loadStage(17);
        AnimatedSprite stone = find(6, 45);
        int hp = getInt("hp");
        player().setPosition(stone.x + 15, 223);
        for (int i = 0; i < 20 && stone.action == 0; i++) frames(1);
        assertEquals(1, stone.action);
        assertEquals(224, stone.y);
        int x = stone.x;
        frames(3);
        assertTrue(stone.x > x);
        assertTrue(getInt("hp") < hp);
    }

    @Test
    public void spikesHurtAndTheHiddenCheckpointMovesTheRespawnPoint() throws Exception {
        // Touching the bank-27 checkpoint moves respawnX to its x. The player is then put on the
        // bank-24 spikes each frame for up to 40 frames, and hp must drop by exactly 10.
        loadStage(14);
        AnimatedSprite checkpoint = find(7, 27);
        player().setPosition(checkpoint.x, checkpoint.y);
        frames(2);
        assertEquals(checkpoint.x, getInt("respawnX"));
        AnimatedSprite spikes = find(1, 24);
        int hp = getInt("hp");
        for (int i = 0; i < 40 && getInt("hp") == hp; i++) {
            player().setPosition(spikes.x, spikes.y);
            frames(1);
        }
        assertEquals(hp - 10, getInt("hp"));
    }

    @Test
    public void eachBossRunsItsAttacks() throws Exception {
        // Banks 42 and 43 come from boss 54 at distances 120 and 35, bank 44 from boss 55 with the
        // player left in place, and bank 46 or 47 from boss 56 within 400 frames.
        loadStage(31);
        assertTrue(appears(6, 42, 100, 120));
        loadStage(31);
        assertTrue(appears(6, 43, 100, 35));
        loadStage(32);
        assertTrue(appears(6, 44, 150, 0));
        loadStage(33);
        // boss 3 drops rocks or shoots, as its roll decides
        assertTrue(appears(6, 46, 400, 120));
    }

    @Test
    public void killingBossOneAndTakingTheLingzhiSetTheirFlags() throws Exception {
        set("killedGuiFuZi", Boolean.FALSE);
        loadStage(31);
        find(5, 54).stats[2] = 0;
        frames(3);
        assertEquals(Boolean.TRUE, get("killedGuiFuZi"));
        set("gotLingzhi", Boolean.FALSE);
        loadStage(24);
        AnimatedSprite lingzhi = find(7, 41);
        player().setPosition(lingzhi.x, lingzhi.y);
        frames(3);
        assertEquals(Boolean.TRUE, get("gotLingzhi"));
    }
}
