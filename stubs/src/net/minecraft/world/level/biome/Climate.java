// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.biome;

public class Climate {
    public static class Sampler {}

    public static class ParameterPoint {}
}
