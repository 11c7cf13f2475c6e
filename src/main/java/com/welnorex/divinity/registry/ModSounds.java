/*
 * Declares the mod's custom sound events and the block sound types built from them. Each sound
 * field is created during static initialisation by the private register helper. The helper queues
 * a supplier on the shared SOUNDS deferred register and hands back a holder that only resolves
 * after the sound event registry is filled. The public register method attaches that deferred
 * register to the mod event bus. Calling it initialises the class first, so every field is already
 * queued by the time the bus is attached. The block sound types come last and read earlier fields,
 * so the order of declarations matters.
 */
package com.welnorex.divinity.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.SoundType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.util.DeferredSoundType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Sound event registration and custom block sound types. */
public final class ModSounds {

    /**
     * Every holder below is queued on this register, and its registry key is "divinity" plus the
     * name given to the helper. It must stay above all register calls, because static fields
     * initialise in source order; a call placed earlier would see null here and fail with a
     * NullPointerException while the class loads. Its namespace must also match the one written in
     * the helper, or an event's own location would differ from the key it is stored under.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "divinity");

    // ── FX ─────────────────────────────────────────────────────────────
    public static final DeferredHolder<SoundEvent, SoundEvent> LASER_CHARGE = register("laser_charge");
    /**
     * Each holder resolves to the SoundEvent with id divinity:<name>, so this one is
     * divinity:laser_shoot. The same id is the key looked up in the mod's sounds.json, and a key
     * missing there leaves the event registered but with nothing to play. Calling get() on any of
     * these holders before registration has run does not return an event.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> LASER_SHOOT = register("laser_shoot");
    /**
     * A name with no dots is still a complete path. ResourceLocation accepts only lowercase
     * letters, digits and the characters _ . - / in a path. A name with an uppercase letter or a
     * space would throw while the class initialises, and that would stop every sound in this class
     * from loading.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> DEITY_ASCENSION_FINISH = register("deity_ascension_finish");
    public static final DeferredHolder<SoundEvent, SoundEvent> DEITY_DEATH = register("deity_death");

    // ── Abyss ──────────────────────────────────────────────────────────
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_ABYSS_PLAIN = register("music.abyss.plain");
    /**
     * Dots are ordinary path characters, not a hierarchy the registry understands.
     * "music.abyss.depths" becomes the single key divinity:music.abyss.depths and shares nothing
     * with the plain variant except the text of its prefix.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_ABYSS_DEPTHS = register("music.abyss.depths");
    /**
     * Registration does not make anything loop. A SoundEvent carries only its id and its range, so
     * looping and layering, as the loop and additions names suggest, are decided where the sound
     * is played and in sounds.json.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AMBIENT_ABYSS_PLAIN_LOOP = register("ambient.abyss.plain.loop");
    public static final DeferredHolder<SoundEvent, SoundEvent> AMBIENT_ABYSS_DEPTHS_LOOP = register("ambient.abyss.depths.loop");
    public static final DeferredHolder<SoundEvent, SoundEvent> AMBIENT_ABYSS_PLAIN_ADDITIONS = register("ambient.abyss.plain.additions");
    public static final DeferredHolder<SoundEvent, SoundEvent> AMBIENT_ABYSS_DEPTHS_ADDITIONS = register("ambient.abyss.depths.additions");
    /**
     * Like the other abyss entries, the hum is a separate key. Removing or renaming one of them
     * changes only that single id, not the others that share the prefix.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AMBIENT_ABYSS_HUM = register("ambient.abyss.hum");

    // ── General ────────────────────────────────────────────────────────
    public static final DeferredHolder<SoundEvent, SoundEvent> PANOPTES_VISION = register("panoptes.vision");

    // ── Throne ─────────────────────────────────────────────────────────
    public static final DeferredHolder<SoundEvent, SoundEvent> THRONE_AWAKEN = register("throne.awaken");
    /**
     * Every event from the helper gets a variable range instead of a fixed one. Played at volume
     * 1.0 or below it carries 16 blocks; at volume 4.0 it carries 64 blocks, since the range is 16
     * times the volume once the volume passes 1.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> THRONE_GRID_CHARGE = register("throne.grid_charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> THRONE_FACE_SLAM = register("throne.face_slam");
    public static final DeferredHolder<SoundEvent, SoundEvent> THRONE_RECURSION = register("throne.recursion");
    public static final DeferredHolder<SoundEvent, SoundEvent> THRONE_FOLD = register("throne.fold");
    public static final DeferredHolder<SoundEvent, SoundEvent> THRONE_ECHO = register("throne.echo");
    public static final DeferredHolder<SoundEvent, SoundEvent> THRONE_BEAM_LOCK = register("throne.beam_lock");
    public static final DeferredHolder<SoundEvent, SoundEvent> THRONE_BEAM_FIRE = register("throne.beam_fire");
    public static final DeferredHolder<SoundEvent, SoundEvent> THRONE_SUN = register("throne.sun");
    public static final DeferredHolder<SoundEvent, SoundEvent> THRONE_SUN_BURN = register("throne.sun_burn");
    public static final DeferredHolder<SoundEvent, SoundEvent> THRONE_MOON = register("throne.moon");
    /**
     * The low and high crescent sounds are two registry entries rather than one event played at
     * two pitches, so each needs its own sounds.json key.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> THRONE_CRESCENT_LOW = register("throne.crescent_low");
    public static final DeferredHolder<SoundEvent, SoundEvent> THRONE_CRESCENT_HIGH = register("throne.crescent_high");
    public static final DeferredHolder<SoundEvent, SoundEvent> THRONE_ECLIPSE = register("throne.eclipse");
    public static final DeferredHolder<SoundEvent, SoundEvent> THRONE_SUMMON = register("throne.summon");
    public static final DeferredHolder<SoundEvent, SoundEvent> THRONE_OPEN = register("throne.open");
    public static final DeferredHolder<SoundEvent, SoundEvent> THRONE_WOUND = register("throne.wound");
    public static final DeferredHolder<SoundEvent, SoundEvent> THRONE_GLITCH = register("throne.glitch");
    public static final DeferredHolder<SoundEvent, SoundEvent> THRONE_PULSE = register("throne.pulse");
    public static final DeferredHolder<SoundEvent, SoundEvent> THRONE_NAME = register("throne.name");
    /**
     * The throne death sound is its own key under the throne prefix. It is unrelated to
     * divinity:deity_death further up, even though both names describe a death.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> THRONE_DEATH = register("throne.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> THRONE_AMBIENT_ARENA = register("throne.ambient_arena");
    public static final DeferredHolder<SoundEvent, SoundEvent> THRONE_OCULUS_OPEN = register("throne.oculus_open");
    public static final DeferredHolder<SoundEvent, SoundEvent> THRONE_OCULUS_SHUT = register("throne.oculus_shut");
    public static final DeferredHolder<SoundEvent, SoundEvent> THRONE_OCULUS_CHARGE = register("throne.oculus_charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> THRONE_VERTEX_SYNC = register("throne.vertex_sync");
    public static final DeferredHolder<SoundEvent, SoundEvent> THRONE_STAR_LAUNCH = register("throne.star_launch");
    public static final DeferredHolder<SoundEvent, SoundEvent> THRONE_STAR_DEFLECT = register("throne.star_deflect");
    /**
     * Field names mirror the paths with dots and case changed, but only the string argument
     * reaches the registry. Renaming a field breaks Java references only, while changing the
     * string changes the id seen by sounds.json and by saved references.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> THRONE_LOCK_BREAK = register("throne.lock_break");

    // ── Behemoth ───────────────────────────────────────────────────────
    public static final DeferredHolder<SoundEvent, SoundEvent> BEHEMOTH_CRY = register("behemoth.cry");
    /**
     * The cry and its far and close variants are independent events. Nothing here links them or
     * picks one by distance, so the choice among them is made by whatever code plays them.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BEHEMOTH_CRY_FAR = register("behemoth.cry_far");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEHEMOTH_CRY_CLOSE = register("behemoth.cry_close");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEHEMOTH_STEP = register("behemoth.step");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEHEMOTH_RINGING = register("behemoth.ringing");
    /**
     * "behemoth.heartbeat" and "behemoth.heart_beat" further down differ only by the underscore,
     * so they are two distinct keys. Registering the same name twice on one deferred register
     * throws an IllegalArgumentException during class initialisation. Any new name therefore has
     * to be checked against the whole list, not just its own group.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BEHEMOTH_HEARTBEAT = register("behemoth.heartbeat");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEHEMOTH_WOUND = register("behemoth.wound");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEHEMOTH_GLANCE = register("behemoth.glance");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEHEMOTH_BURST = register("behemoth.burst");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEHEMOTH_PAIN = register("behemoth.pain");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEHEMOTH_TAIL_RISE = register("behemoth.tail_rise");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEHEMOTH_TAIL_WHIP = register("behemoth.tail_whip");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEHEMOTH_STOMP_RISE = register("behemoth.stomp_rise");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEHEMOTH_STOMP = register("behemoth.stomp");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEHEMOTH_VOMIT_HEAVE = register("behemoth.vomit_heave");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEHEMOTH_VOMIT_GUSH = register("behemoth.vomit_gush");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEHEMOTH_ENDER_CALL = register("behemoth.ender_call");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEHEMOTH_FALL_BUCKLE = register("behemoth.fall_buckle");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEHEMOTH_FALL_CRASH = register("behemoth.fall_crash");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEHEMOTH_FALL_FAR = register("behemoth.fall_far");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEHEMOTH_LAST_CRY = register("behemoth.last_cry");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEHEMOTH_LAST_CRY_FAR = register("behemoth.last_cry_far");
    /**
     * This is the underscored heartbeat key, separate from divinity:behemoth.heartbeat. Each one
     * needs its own sounds.json entry.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BEHEMOTH_HEART_BEAT = register("behemoth.heart_beat");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEHEMOTH_HEART_BEAT_FAR = register("behemoth.heart_beat_far");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEHEMOTH_VESSEL_SNAP = register("behemoth.vessel_snap");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEHEMOTH_HEART_TORN = register("behemoth.heart_torn");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEHEMOTH_SPIT = register("behemoth.spit");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEHEMOTH_THROAT_OPEN = register("behemoth.throat_open");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEHEMOTH_THROAT_SQUEEZE = register("behemoth.throat_squeeze");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEHEMOTH_DEATH_CRY = register("behemoth.death_cry");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEHEMOTH_DEATH_CRY_FAR = register("behemoth.death_cry_far");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEHEMOTH_COLLAPSE = register("behemoth.collapse");
    /**
     * The fade and return sounds are registered as a pair, but registration gives them no
     * ordering. Each can be played alone.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BEHEMOTH_MIST_FADES = register("behemoth.mist_fades");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEHEMOTH_MIST_RETURNS = register("behemoth.mist_returns");

    // ── Colossi ────────────────────────────────────────────────────────
    public static final DeferredHolder<SoundEvent, SoundEvent> COLOSSUS_LAND = register("colossus.land");

    // ── Rotten Colossus ────────────────────────────────────────────────
    public static final DeferredHolder<SoundEvent, SoundEvent> ROTTEN_COLOSSUS_AMBIENT = register("rotten_colossus.ambient");
    /**
     * A DeferredHolder is also a Holder<SoundEvent>, so it can be passed where the game takes a
     * holder. Methods that need a bare SoundEvent need get(), and that only works after
     * registration.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ROTTEN_COLOSSUS_HURT = register("rotten_colossus.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROTTEN_COLOSSUS_DEATH = register("rotten_colossus.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROTTEN_COLOSSUS_STEP = register("rotten_colossus.step");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROTTEN_COLOSSUS_DRAG = register("rotten_colossus.drag");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROTTEN_COLOSSUS_SWING = register("rotten_colossus.swing");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROTTEN_COLOSSUS_WHIP = register("rotten_colossus.whip");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROTTEN_COLOSSUS_SLAM = register("rotten_colossus.slam");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROTTEN_COLOSSUS_GRAB = register("rotten_colossus.grab");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROTTEN_COLOSSUS_THROW = register("rotten_colossus.throw");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROTTEN_COLOSSUS_TENDON_TEAR = register("rotten_colossus.tendon_tear");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROTTEN_COLOSSUS_TENDON_HIT = register("rotten_colossus.tendon_hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROTTEN_COLOSSUS_STOMP = register("rotten_colossus.stomp");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROTTEN_COLOSSUS_LEAP = register("rotten_colossus.leap");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROTTEN_COLOSSUS_LAND = register("rotten_colossus.land");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROTTEN_COLOSSUS_ROAR = register("rotten_colossus.roar");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROTTEN_COLOSSUS_DIG = register("rotten_colossus.dig");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROTTEN_COLOSSUS_EXHUME = register("rotten_colossus.exhume");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROTTEN_COLOSSUS_RISE = register("rotten_colossus.rise");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROTTEN_COLOSSUS_RUMBLE = register("rotten_colossus.rumble");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROTTEN_COLOSSUS_POUND = register("rotten_colossus.pound");
    /**
     * The final pound is a separate key rather than a louder play of the pound sound. Its range
     * still follows the volume it is played at.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ROTTEN_COLOSSUS_POUND_FINAL = register("rotten_colossus.pound_final");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROTTEN_COLOSSUS_STAGGER = register("rotten_colossus.stagger");

    // ── Skeleton Colossus ──────────────────────────────────────────────
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETON_COLOSSUS_AMBIENT = register("skeleton_colossus.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETON_COLOSSUS_HURT = register("skeleton_colossus.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETON_COLOSSUS_DEATH = register("skeleton_colossus.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETON_COLOSSUS_STEP = register("skeleton_colossus.step");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETON_COLOSSUS_QUIVER = register("skeleton_colossus.quiver");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETON_COLOSSUS_DRAW = register("skeleton_colossus.draw");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETON_COLOSSUS_LOOSE = register("skeleton_colossus.loose");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETON_COLOSSUS_VOLLEY = register("skeleton_colossus.volley");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETON_COLOSSUS_ARROW_HIT = register("skeleton_colossus.arrow_hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETON_COLOSSUS_BURST = register("skeleton_colossus.burst");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETON_COLOSSUS_RAIN = register("skeleton_colossus.rain");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETON_COLOSSUS_SIEGE_DRAW = register("skeleton_colossus.siege_draw");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETON_COLOSSUS_SIEGE_LOOSE = register("skeleton_colossus.siege_loose");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETON_COLOSSUS_BORE = register("skeleton_colossus.bore");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETON_COLOSSUS_BLAST = register("skeleton_colossus.blast");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETON_COLOSSUS_SWEEP = register("skeleton_colossus.sweep");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETON_COLOSSUS_STOMP = register("skeleton_colossus.stomp");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETON_COLOSSUS_GRAB = register("skeleton_colossus.grab");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETON_COLOSSUS_SLAM = register("skeleton_colossus.slam");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETON_COLOSSUS_THROW = register("skeleton_colossus.throw");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETON_COLOSSUS_LEAP = register("skeleton_colossus.leap");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETON_COLOSSUS_LAND = register("skeleton_colossus.land");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETON_COLOSSUS_ROAR = register("skeleton_colossus.roar");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETON_COLOSSUS_DIG = register("skeleton_colossus.dig");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETON_COLOSSUS_EXHUME = register("skeleton_colossus.exhume");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETON_COLOSSUS_RISE = register("skeleton_colossus.rise");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETON_COLOSSUS_NOCK = register("skeleton_colossus.nock");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETON_COLOSSUS_LAUNCH = register("skeleton_colossus.launch");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETON_COLOSSUS_CRASH = register("skeleton_colossus.crash");
    /**
     * The stagger sounds of the different colossi each live under their own prefix, so one shared
     * sound file still needs an entry per key.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETON_COLOSSUS_STAGGER = register("skeleton_colossus.stagger");
    // ── Harpoon ──
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETON_COLOSSUS_HARPOON = register("skeleton_colossus.harpoon");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETON_COLOSSUS_HOOK = register("skeleton_colossus.hook");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETON_COLOSSUS_REEL = register("skeleton_colossus.reel");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETON_COLOSSUS_SNAP = register("skeleton_colossus.snap");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETON_COLOSSUS_KICK = register("skeleton_colossus.kick");

    // ── Spider Colossus ────────────────────────────────────────────────
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIDER_COLOSSUS_AMBIENT = register("spider_colossus.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIDER_COLOSSUS_HURT = register("spider_colossus.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIDER_COLOSSUS_DEATH = register("spider_colossus.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIDER_COLOSSUS_STEP = register("spider_colossus.step");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIDER_COLOSSUS_SPIN = register("spider_colossus.spin");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIDER_COLOSSUS_BITE = register("spider_colossus.bite");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIDER_COLOSSUS_LAY = register("spider_colossus.lay");
    /**
     * These egg sounds sit in the spider colossus block, but their path starts with spider_egg.
     * Their keys are divinity:spider_egg.pulse and the like, not spider_colossus ones.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIDER_EGG_PULSE = register("spider_egg.pulse");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIDER_EGG_HATCH = register("spider_egg.hatch");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIDER_EGG_BURST = register("spider_egg.burst");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIDER_COLOSSUS_LEAP = register("spider_colossus.leap");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIDER_COLOSSUS_LAND = register("spider_colossus.land");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIDER_COLOSSUS_THREAT = register("spider_colossus.threat");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIDER_COLOSSUS_STAB = register("spider_colossus.stab");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIDER_COLOSSUS_SPRAY = register("spider_colossus.spray");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIDER_COLOSSUS_SPIT = register("spider_colossus.spit");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIDER_COLOSSUS_SPLASH = register("spider_colossus.splash");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIDER_COLOSSUS_FEAST = register("spider_colossus.feast");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIDER_COLOSSUS_SWEEP = register("spider_colossus.sweep");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIDER_COLOSSUS_WEB = register("spider_colossus.web");
    // ── Silk line ──
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIDER_COLOSSUS_SILK_SHOT = register("spider_colossus.silk_shot");
    /**
     * The silk line sounds continue the spider_colossus prefix. The heading is only layout and has
     * no effect on the ids.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIDER_COLOSSUS_SILK_CATCH = register("spider_colossus.silk_catch");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIDER_COLOSSUS_SILK_REEL = register("spider_colossus.silk_reel");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIDER_COLOSSUS_SILK_SNAP = register("spider_colossus.silk_snap");

    // ── Creeper Colossus ───────────────────────────────────────────────
    public static final DeferredHolder<SoundEvent, SoundEvent> CREEPER_COLOSSUS_AMBIENT = register("creeper_colossus.ambient");
    /**
     * The hiss and the swell are separate events, so a caller playing both gets two independent
     * sound instances.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CREEPER_COLOSSUS_HISS = register("creeper_colossus.hiss");
    public static final DeferredHolder<SoundEvent, SoundEvent> CREEPER_COLOSSUS_HURT = register("creeper_colossus.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> CREEPER_COLOSSUS_DEATH = register("creeper_colossus.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> CREEPER_COLOSSUS_ROAR = register("creeper_colossus.roar");
    public static final DeferredHolder<SoundEvent, SoundEvent> CREEPER_COLOSSUS_STEP = register("creeper_colossus.step");
    public static final DeferredHolder<SoundEvent, SoundEvent> CREEPER_COLOSSUS_SWELL = register("creeper_colossus.swell");
    public static final DeferredHolder<SoundEvent, SoundEvent> CREEPER_COLOSSUS_BLAST = register("creeper_colossus.blast");
    public static final DeferredHolder<SoundEvent, SoundEvent> CREEPER_COLOSSUS_LEAP = register("creeper_colossus.leap");
    public static final DeferredHolder<SoundEvent, SoundEvent> CREEPER_COLOSSUS_LAND = register("creeper_colossus.land");
    public static final DeferredHolder<SoundEvent, SoundEvent> CREEPER_COLOSSUS_MORTAR = register("creeper_colossus.mortar");
    public static final DeferredHolder<SoundEvent, SoundEvent> CREEPER_COLOSSUS_SHELL = register("creeper_colossus.shell");
    public static final DeferredHolder<SoundEvent, SoundEvent> CREEPER_COLOSSUS_INHALE = register("creeper_colossus.inhale");
    public static final DeferredHolder<SoundEvent, SoundEvent> CREEPER_COLOSSUS_EXHALE = register("creeper_colossus.exhale");
    public static final DeferredHolder<SoundEvent, SoundEvent> CREEPER_COLOSSUS_POD = register("creeper_colossus.pod");
    public static final DeferredHolder<SoundEvent, SoundEvent> CREEPER_COLOSSUS_TOSS = register("creeper_colossus.toss");
    public static final DeferredHolder<SoundEvent, SoundEvent> CREEPER_COLOSSUS_CHARGE = register("creeper_colossus.charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> CREEPER_COLOSSUS_PULSE = register("creeper_colossus.pulse");
    public static final DeferredHolder<SoundEvent, SoundEvent> CREEPER_COLOSSUS_BREATH = register("creeper_colossus.breath");
    /**
     * The cataclysm key follows the same helper as the rest. A long or loud file here gains no
     * extra reach unless it is played above volume 1, which is what the variable range scales
     * with.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CREEPER_COLOSSUS_CATACLYSM = register("creeper_colossus.cataclysm");

    // ── Ender Colossus ─────────────────────────────────────────────────
    public static final DeferredHolder<SoundEvent, SoundEvent> ENDER_COLOSSUS_AMBIENT = register("ender_colossus.ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENDER_COLOSSUS_HURT = register("ender_colossus.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENDER_COLOSSUS_DEATH = register("ender_colossus.death");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENDER_COLOSSUS_SCREAM = register("ender_colossus.scream");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENDER_COLOSSUS_STEP = register("ender_colossus.step");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENDER_COLOSSUS_BLINK = register("ender_colossus.blink");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENDER_COLOSSUS_FLY = register("ender_colossus.fly");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENDER_COLOSSUS_SWIPE = register("ender_colossus.swipe");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENDER_COLOSSUS_GRASP = register("ender_colossus.grasp");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENDER_COLOSSUS_CRUSH = register("ender_colossus.crush");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENDER_COLOSSUS_HURL = register("ender_colossus.hurl");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENDER_COLOSSUS_RIFT = register("ender_colossus.rift");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENDER_COLOSSUS_ERUPT = register("ender_colossus.erupt");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENDER_COLOSSUS_GAZE_CHARGE = register("ender_colossus.gaze_charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENDER_COLOSSUS_BEAM = register("ender_colossus.beam");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENDER_COLOSSUS_RIP = register("ender_colossus.rip");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENDER_COLOSSUS_THROW = register("ender_colossus.throw");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENDER_COLOSSUS_IMPACT = register("ender_colossus.impact");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENDER_COLOSSUS_STARFALL = register("ender_colossus.starfall");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENDER_COLOSSUS_GRAVITY_LIFT = register("ender_colossus.gravity_lift");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENDER_COLOSSUS_GRAVITY_CRUSH = register("ender_colossus.gravity_crush");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENDER_COLOSSUS_STASIS = register("ender_colossus.stasis");
    /**
     * Start and end of stasis are two keys. Stopping the first sound is not implied by playing the
     * second.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ENDER_COLOSSUS_STASIS_END = register("ender_colossus.stasis_end");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENDER_COLOSSUS_DIVE = register("ender_colossus.dive");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENDER_COLOSSUS_HOLE_GATHER = register("ender_colossus.hole_gather");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENDER_COLOSSUS_HOLE = register("ender_colossus.hole");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENDER_COLOSSUS_HOLE_IMPLODE = register("ender_colossus.hole_implode");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENDER_COLOSSUS_HOLE_BREAK = register("ender_colossus.hole_break");
    public static final DeferredHolder<SoundEvent, SoundEvent> ENDER_COLOSSUS_ROAR = register("ender_colossus.roar");
    /**
     * This is the last ender colossus entry; the venom keys that follow belong to their own
     * spider_venom prefix.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ENDER_COLOSSUS_SUMMON = register("ender_colossus.summon");

    /**
     * The venom entries follow the ender colossus block without a heading, but their ids depend
     * only on the strings, so divinity:spider_venom.bubble is unaffected by where the line sits.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIDER_VENOM_BUBBLE = register("spider_venom.bubble");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIDER_VENOM_BUCKET_FILL = register("spider_venom.bucket_fill");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIDER_VENOM_BUCKET_EMPTY = register("spider_venom.bucket_empty");

    // ── Ancient Heart / Ancient Blood ──────────────────────────────────
    public static final DeferredHolder<SoundEvent, SoundEvent> ANCIENT_HEART_BEAT = register("ancient_heart.beat");
    /**
     * The drip, soak and bubble sounds are plain events, and none of them is tied to a block sound
     * type here. Only the honey-based type below is attached to the ancient heart.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ANCIENT_BLOOD_DRIP = register("ancient_blood.drip");
    public static final DeferredHolder<SoundEvent, SoundEvent> ANCIENT_BLOOD_SOAK = register("ancient_blood.soak");
    public static final DeferredHolder<SoundEvent, SoundEvent> ANCIENT_BLOOD_BUBBLE = register("ancient_blood.bubble");
    public static final DeferredHolder<SoundEvent, SoundEvent> ANCIENT_BLOOD_BUCKET_FILL = register("ancient_blood.bucket_fill");
    public static final DeferredHolder<SoundEvent, SoundEvent> ANCIENT_BLOOD_BUCKET_EMPTY = register("ancient_blood.bucket_empty");
    public static final DeferredHolder<SoundEvent, SoundEvent> ANCIENT_BLOOD_EMERGE = register("ancient_blood.emerge");

    /**
     * A plain SoundType needs resolved events when it is built, which the vanilla SoundEvents
     * constants provide during class initialisation but this class's own holders do not. The
     * arguments are volume 1.0, pitch 0.75, then the break, step, place, hit and fall sounds in
     * that order. The 0.75 lowers the base pitch of all five honey sounds relative to 1.0.
     */
    public static final SoundType ANCIENT_HEART_SOUNDS = new SoundType(
            1.0F, 0.75F,
            SoundEvents.HONEY_BLOCK_BREAK, SoundEvents.HONEY_BLOCK_STEP,
            SoundEvents.HONEY_BLOCK_PLACE, SoundEvents.HONEY_BLOCK_HIT,
            SoundEvents.HONEY_BLOCK_FALL);

    // ── Colossus giant ─────────────────────────────────────────────────
    public static final DeferredHolder<SoundEvent, SoundEvent> COLOSSUS_GIANT_CLING = register("colossus.giant_cling");
    /**
     * Both giant keys use the shared colossus prefix rather than a per-creature one, matching
     * divinity:colossus.land.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> COLOSSUS_GIANT_LAND = register("colossus.giant_land");

    // ── Gems ───────────────────────────────────────────────────────────
    public static final DeferredHolder<SoundEvent, SoundEvent> GEM_VOID_PLACE = register("gem.void.place");
    public static final DeferredHolder<SoundEvent, SoundEvent> GEM_LIGHT_PLACE = register("gem.light.place");
    /**
     * Each gem has its own place sound, and that sound is the one argument that differs among the
     * three gem sound types below.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> GEM_DARKNESS_PLACE = register("gem.darkness.place");
    /** Break sound shared by all three gems. */
    public static final DeferredHolder<SoundEvent, SoundEvent> GEM_BREAK = register("gem.break");
    /**
     * The hum sounds are registered but take no part in the gem sound types. A block's SoundType
     * covers only break, step, place, hit and fall.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> GEM_VOID_HUM = register("gem.void.hum");
    public static final DeferredHolder<SoundEvent, SoundEvent> GEM_LIGHT_HUM = register("gem.light.hum");
    public static final DeferredHolder<SoundEvent, SoundEvent> GEM_DARKNESS_HUM = register("gem.darkness.hum");

    /**
     * These must stay below GEM_BREAK and the place holders. gemSounds reads GEM_BREAK when it
     * runs during static initialisation, so moving these lines above that field would pass null in
     * as the break supplier.
     */
    public static final SoundType GEM_VOID_SOUNDS = gemSounds(GEM_VOID_PLACE);
    /**
     * Each call builds a separate DeferredSoundType. All three share the same GEM_BREAK holder and
     * the amethyst sounds and differ only in their place sound.
     */
    public static final SoundType GEM_LIGHT_SOUNDS = gemSounds(GEM_LIGHT_PLACE);
    public static final SoundType GEM_DARKNESS_SOUNDS = gemSounds(GEM_DARKNESS_PLACE);

    /** Amethyst step/hit/fall with the gem's own placement sound and the shared gem break, resolved lazily through deferred suppliers. */
    private static SoundType gemSounds(DeferredHolder<SoundEvent, SoundEvent> place) {
        // DeferredSoundType takes suppliers instead of events, so holders can be passed before
        // registration and are only resolved when a block asks for a sound. Vanilla events are
        // wrapped in lambdas to fit the same Supplier parameters. The order is volume, pitch,
        // break, step, place, hit, fall, with both volume and pitch at 1.0.
        return new DeferredSoundType(1.0F, 1.0F,
                GEM_BREAK,
                () -> SoundEvents.AMETHYST_BLOCK_STEP,
                place,
                () -> SoundEvents.AMETHYST_BLOCK_HIT,
                () -> SoundEvents.AMETHYST_BLOCK_FALL);
    }

    /**
     * Shared by every sound field. It computes the id once and captures it in the lambda, queues
     * that lambda under the bare name, and returns the holder right away. The SoundEvent itself is
     * created only when the registry event runs the lambda.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
        // The id is built and checked immediately, so a malformed name fails at class
        // initialisation rather than during registration. For example, "gem.void.place" becomes
        // divinity:gem.void.place.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("divinity", name);
        // Only the bare name is passed here; the deferred register adds its own namespace. The
        // registry key and the event's location therefore agree only while both namespace literals
        // are "divinity". A variable range event takes its audible distance from the volume it is
        // played at instead of a fixed number.
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(id));
    }

    /**
     * The class holds only static registrations, and the private constructor together with final
     * keeps it from being instantiated or subclassed.
     */
    private ModSounds() {}

    /**
     * This public overload shares its name with the private string helper but takes the event bus.
     * Invoking it first runs static initialisation, so every sound field is queued on SOUNDS
     * before the bus is attached. It needs the mod event bus, where the registry events are fired.
     */
    public static void register(IEventBus modEventBus) {
        // After this, the deferred register creates every queued event when the sound event
        // registry fires. No new names can be queued once that event has run, which is why all
        // registrations live in static field initialisers.
        SOUNDS.register(modEventBus);
    }
}
