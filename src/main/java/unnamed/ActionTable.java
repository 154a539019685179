package unnamed;

/**
 * The player's action chain, one row per action of bank 0: {kind, 0, 0, next}. Kind 2 goes on to
 * action next when the animation ends; kind 0 repeats the action.
 */
public interface ActionTable {
    public static final int[][][] actions = {
        {
            { 0, 0, 0, 0 },  // 0 idle
            { 2, 0, 0, 0 },  // 1 long idle
            { 0, 0, 0, 2 },  // 2 walk
            { 2, 0, 0, 4 },  // 3 jump, then fall
            { 2, 0, 0, 0 },  // 4 fall and land
            { 2, 0, 0, 0 },  // 5
            { 2, 0, 0, 4 },  // 6 second jump, then fall
            { 2, 0, 0, 0 },  // 7 attacks
            { 2, 0, 0, 0 },  // 8
            { 2, 0, 0, 0 },  // 9
            { 2, 0, 0, 0 },  // 10 weapon attack
            { 2, 0, 0, 4 },  // 11 weapon combo, then fall
            { 2, 0, 0, 0 },  // 12 combo
            { 2, 0, 0, 0 },  // 13 skills
            { 2, 0, 0, 0 },  // 14
            { 2, 0, 0, 4 },  // 15
            { 2, 0, 0, 0 },  // 16 hurt
            { 2, 0, 0, 0 },  // 17 pose
        },
    };
}
