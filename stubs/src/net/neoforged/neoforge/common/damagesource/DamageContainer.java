// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.common.damagesource;

public class DamageContainer {
    public static class Reduction {}

}
