// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER(false), CREATURE(true), MISC(true);

    private final boolean friendly;

    MobCategory(boolean friendly) {
        this.friendly = friendly;
    }

    public boolean isFriendly() {
        return friendly;
    }
}
