// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.material;

public class MapColor {
    /**
     * Every color here is null; in Minecraft each is a distinct MapColor.
     */
    public static final MapColor COLOR_BLACK = null;
    public static final MapColor COLOR_CYAN = null;
    public static final MapColor COLOR_GREEN = null;
    public static final MapColor COLOR_LIGHT_BLUE = null;
    public static final MapColor COLOR_LIGHT_GREEN = null;
    public static final MapColor COLOR_MAGENTA = null;
    public static final MapColor COLOR_PINK = null;
    public static final MapColor COLOR_PURPLE = null;
    public static final MapColor COLOR_RED = null;
    public static final MapColor CRIMSON_NYLIUM = null;
    public static final MapColor GOLD = null;
    public static final MapColor METAL = null;
    public static final MapColor QUARTZ = null;
    public static final MapColor SNOW = null;
    public static final MapColor STONE = null;
}
