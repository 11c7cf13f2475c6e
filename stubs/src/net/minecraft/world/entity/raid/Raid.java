// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.raid;

public class Raid {
    public boolean isActive() {
        return false;
    }
}
