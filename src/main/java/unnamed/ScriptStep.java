package unnamed;

/**
 * Script roles: a script names a role by its index here, which gives the sprite bank.
 */
public interface ScriptStep {
    // 0 the player, 34 the whale, 39 the waves, 41 the lingzhi, 54 to 56 the bosses
    public static final int[] spriteIds = { 0, 34, 39, 41, 54, 55, 56 };
}
