// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.block;

public class LevelEvent {
    public static final int SOUND_ZOMBIE_INFECTED = 1;
    public static final int PARTICLES_DESTROY_BLOCK = 2;
}
