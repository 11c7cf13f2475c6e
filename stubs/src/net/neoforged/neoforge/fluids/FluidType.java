// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.fluids;

public class FluidType {
    public static class Properties {}

}
