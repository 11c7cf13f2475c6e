// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;

public class SoundType {
    /**
     * Every one of these constants is null in this stub, while the real ones hold sound sets.
     */
    public static final SoundType STONE = null;
    public static final SoundType GRASS = null;
    public static final SoundType METAL = null;
    public static final SoundType ANVIL = null;
    public static final SoundType CHAIN = null;
    public static final SoundType AMETHYST = null;
    public static final SoundType BONE_BLOCK = null;
    public static final SoundType MUD = null;
    public static final SoundType NETHERITE_BLOCK = null;
    public static final SoundType SCULK = null;
    public static final SoundType SCULK_CATALYST = null;

    private final float volume;
    private final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    private final SoundEvent fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound, SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    public SoundEvent getBreakSound() { return breakSound; }
    public SoundEvent getStepSound() { return stepSound; }
    public SoundEvent getPlaceSound() { return placeSound; }
    public SoundEvent getHitSound() { return hitSound; }
    public SoundEvent getFallSound() { return fallSound; }
}
