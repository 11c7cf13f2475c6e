/*
 * Each Ref pairs a divinity id with a vanilla sound and picks between them on first use. Nothing
 * here registers sound events. Ref.get only looks the id up in the sound event registry, so a
 * custom sound plays only if it was registered by the time of that first lookup.
 */
package com.welnorex.divinity.registry;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Throne sounds, looked up lazily as divinity:throne.&lt;name&gt;. While a sound event
 * is not registered, the vanilla sound given beside it is used instead.
 */
public final class ModSoundsThrone {

    /** One lazy-resolution SoundEvent slot. */
    public static final class Ref {
        private final ResourceLocation id;
        private final SoundEvent fallback;
        /**
         * Null until the first get call, then fixed. A Ref that resolved to its fallback keeps
         * returning it even if the id is registered later.
         */
        private SoundEvent resolved;

        /**
         * Package-private, so only classes in this package can create new slots.
         */
        Ref(String name, SoundEvent fallback) {
            // For example, the name awaken gives the id divinity:throne.awaken.
            this.id = ResourceLocation.fromNamespaceAndPath("divinity", "throne." + name);
            this.fallback = fallback;
        }

        /** The registered throne sound if present, else the vanilla stand-in. */
        public SoundEvent get() {
            if (resolved == null) {
                // A missing id yields null from this registry, which the next line replaces with
                // the fallback, so callers get a usable sound either way.
                SoundEvent found = BuiltInRegistries.SOUND_EVENT.get(id);
                resolved = found != null ? found : fallback;
            }
            return resolved;
        }
    }

    public static final Ref AWAKEN = new Ref("awaken", SoundEvents.BEACON_ACTIVATE);
    public static final Ref GRID_CHARGE = new Ref("grid_charge", SoundEvents.BEACON_AMBIENT);
    /**
     * Vanilla constants exposed as holders, such as GENERIC_EXPLODE, are unwrapped with value() to
     * get the plain SoundEvent a Ref stores.
     */
    public static final Ref FACE_SLAM = new Ref("face_slam", SoundEvents.GENERIC_EXPLODE.value());

    public static final Ref RECURSION = new Ref("recursion", SoundEvents.AMETHYST_CLUSTER_BREAK);
    public static final Ref FOLD = new Ref("fold", SoundEvents.ILLUSIONER_MIRROR_MOVE);
    public static final Ref ECHO = new Ref("echo", SoundEvents.ILLUSIONER_PREPARE_MIRROR);
    public static final Ref BEAM_LOCK = new Ref("beam_lock", SoundEvents.AMETHYST_BLOCK_CHIME);
    public static final Ref BEAM_FIRE = new Ref("beam_fire", SoundEvents.GUARDIAN_ATTACK);
    public static final Ref SUN = new Ref("sun", SoundEvents.BLAZE_AMBIENT);
    public static final Ref SUN_BURN = new Ref("sun_burn", SoundEvents.FIRE_EXTINGUISH);
    /**
     * MOON and OPEN share a fallback, so they sound identical until their own ids are registered.
     * The same holds for AWAKEN and OCULUS_CHARGE, and for WOUND and OCULUS_SHUT.
     */
    public static final Ref MOON = new Ref("moon", SoundEvents.BEACON_POWER_SELECT);
    public static final Ref CRESCENT_LOW = new Ref("crescent_low", SoundEvents.WARDEN_SONIC_CHARGE);
    public static final Ref CRESCENT_HIGH = new Ref("crescent_high", SoundEvents.TRIDENT_RIPTIDE_3.value());
    public static final Ref ECLIPSE = new Ref("eclipse", SoundEvents.END_PORTAL_SPAWN);
    public static final Ref SUMMON = new Ref("summon", SoundEvents.EVOKER_PREPARE_SUMMON);
    public static final Ref OPEN = new Ref("open", SoundEvents.BEACON_POWER_SELECT);
    public static final Ref WOUND = new Ref("wound", SoundEvents.AMETHYST_BLOCK_BREAK);
    public static final Ref GLITCH = new Ref("glitch", SoundEvents.SHULKER_BULLET_HIT);
    public static final Ref PULSE = new Ref("pulse", SoundEvents.WARDEN_SONIC_BOOM);
    public static final Ref NAME = new Ref("name", SoundEvents.WITHER_SPAWN);
    public static final Ref DEATH = new Ref("death", SoundEvents.WITHER_DEATH);
    /**
     * This fallback is a looping ambient sound.
     */
    public static final Ref AMBIENT_ARENA = new Ref("ambient_arena", SoundEvents.AMBIENT_BASALT_DELTAS_LOOP.value());

    public static final Ref OCULUS_OPEN = new Ref("oculus_open", SoundEvents.ENDER_EYE_DEATH);
    public static final Ref OCULUS_SHUT = new Ref("oculus_shut", SoundEvents.AMETHYST_BLOCK_BREAK);
    public static final Ref OCULUS_CHARGE = new Ref("oculus_charge", SoundEvents.BEACON_ACTIVATE);
    public static final Ref VERTEX_SYNC = new Ref("vertex_sync", SoundEvents.AMETHYST_BLOCK_RESONATE);

    public static final Ref STAR_LAUNCH = new Ref("star_launch", SoundEvents.BLAZE_SHOOT);
    public static final Ref STAR_DEFLECT = new Ref("star_deflect", SoundEvents.SHIELD_BLOCK);
    public static final Ref LOCK_BREAK = new Ref("lock_break", SoundEvents.GLASS_BREAK);

    private ModSoundsThrone() {}
}
