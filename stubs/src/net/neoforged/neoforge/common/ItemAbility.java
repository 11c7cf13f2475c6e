// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.common;

public final class ItemAbility {
    private ItemAbility() {
    }

    public static ItemAbility get(String name) {
        return new ItemAbility();
    }
}
