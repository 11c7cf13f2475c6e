/*
 * Turns effect messages from the server into purely local visuals and sounds: geometry, particles,
 * sounds, camera shake, a full-screen tint and a darkened screen edge. handle decodes each
 * payload's generic fields by kind and either spawns one-shot particles or queues Effect objects
 * in ADDED; marks, sentinels, grasps, soul streams and creep patches are also kept in maps so
 * later messages can find them by id. onClientTick merges the queue into EFFECTS, ticks every
 * effect, stream and creep patch, runs per-warden ambience and decays the shared flash, shake and
 * vignette values. onRenderLevel then draws everything at the AFTER_PARTICLES stage in three
 * batched passes (shade, textured sculk, glow) through the Geo and Tex emitters, while onRenderGui
 * and onCameraAngles apply the screen-space values. All of this state is static and is cleared
 * whenever there is no client level.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.AncientGiantWardenEntity;
import com.welnorex.divinity.entity.AncientWardenFx;
import com.welnorex.divinity.entity.AncientWardenPose;
import com.welnorex.divinity.network.AncientWardenFxPayload;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.ShriekParticleOption;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Vector3f;

/**
 * Client-side rendering of the Ancient Warden's effects. The server sends small payloads;
 * this class turns them into geometry, particles, sounds, screen shake, flashes and a
 * vignette.
 *
 * <p>Everything here is client-local: all active effects tick in one list and are drawn
 * in three passes (shade, textured sculk, glow).</p>
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientWardenFx {
    /**
     * Blocks per tick used by farBoom to delay distant sounds: a boom 85 blocks away is queued for
     * (int) (85 / 17) = 5 ticks.
     */
    private static final double SOUND_SPEED = 17.0D;

    /**
     * Base colours at full alpha; every faded variant comes from Rgba.alpha, which multiplies this
     * alpha of 1, so the scale passed in becomes the final alpha.
     */
    private static final Rgba WHITE = new Rgba(1.0F, 1.0F, 1.0F, 1.0F);
    private static final Rgba SOUL = new Rgba(0.72F, 1.0F, 1.0F, 1.0F);
    private static final Rgba CYAN = new Rgba(0.10F, 0.88F, 0.95F, 1.0F);
    private static final Rgba TEAL = new Rgba(0.05F, 0.50F, 0.60F, 1.0F);
    private static final Rgba SHADOW = new Rgba(0.0F, 0.015F, 0.03F, 1.0F);

    /**
     * Full-screen texture that onRenderGui stretches over the whole GUI to darken the screen
     * edges.
     */
    private static final ResourceLocation VIGNETTE = ResourceLocation.withDefaultNamespace("textures/misc/vignette.png");

    /**
     * Block-atlas sprite ids, resolved through Tex.sprite each time an effect draws textured
     * sculk.
     */
    private static final ResourceLocation SPRITE_SCULK = ResourceLocation.withDefaultNamespace("block/sculk");
    private static final ResourceLocation SPRITE_VEIN = ResourceLocation.withDefaultNamespace("block/sculk_vein");
    private static final ResourceLocation SPRITE_TENDRIL = ResourceLocation.withDefaultNamespace("block/sculk_sensor_tendril_active");
    private static final ResourceLocation SPRITE_SENSOR_TOP = ResourceLocation.withDefaultNamespace("block/sculk_sensor_top");
    private static final ResourceLocation SPRITE_SENSOR_SIDE = ResourceLocation.withDefaultNamespace("block/sculk_sensor_side");

    /** Translucent darkness, drawn without depth writes. */
    private static final RenderType SHADE = ShaderPackFx.effect(RenderType.create("divinity_warden_shade",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLES, 1536, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .createCompositeState(false)));

    /** Block-atlas textured sculk geometry, cutout and without culling. */
    private static final RenderType SCULK = RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS);

    /**
     * The live effects; only onClientTick adds to or removes from it, and the render passes
     * iterate it every frame.
     */
    private static final List<Effect> EFFECTS = new ArrayList<>();
    /**
     * Staging list for new effects, so that effects created from handle or from inside another
     * effect's tick never modify EFFECTS while it is being iterated.
     */
    private static final List<Effect> ADDED = new ArrayList<>();
    /**
     * Marks by the server's mark id, so MARK_LOCK, ERUPT and graspSeize can reach an effect that
     * also lives in EFFECTS; MarkFx.onRemoved drops its entry only while the entry is still that
     * same instance.
     */
    private static final Map<Integer, MarkFx> MARKS = new HashMap<>();
    /**
     * Sentinels by sentinel id; ALERT, BURST and FADE messages look them up here, and a replaced
     * or finished sentinel removes only its own entry.
     */
    private static final Map<Integer, SentinelFx> SENTINELS = new HashMap<>();
    /**
     * At most one grasp per warden id; a new seize flags the previous one done before replacing
     * it.
     */
    private static final Map<Integer, GraspTentacle> GRASPS = new HashMap<>();
    /**
     * Soul streams keyed by warden id in the upper 32 bits and player id in the lower; they are
     * not Effects and are ticked and drawn separately.
     */
    private static final Map<Long, SoulStream> STREAMS = new HashMap<>();
    /**
     * Creep patch lists keyed by warden entity id, or by a position-derived key for patches
     * spawned by rise; ticked in onClientTick and drawn in all three passes.
     */
    private static final Map<Integer, List<Creep>> CREEP = new HashMap<>();
    /**
     * One shared random source for all spread, angle and lifetime choices; crack patterns use
     * their own seeded sources so they repeat.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * Strength of the full-screen tint, 0 to 1; decays by 0.82 per tick and snaps to 0 below
     * 0.004, about 28 ticks from a full flash.
     */
    private static float flash;
    /**
     * 24-bit RGB of the tint, ORed below the alpha byte in onRenderGui; addFlash changes it only
     * together with a stronger flash.
     */
    private static int flashColor = 0xC8FFFF;
    /**
     * Accumulated shake strength; events raise it with a max, not a sum, and each tick it decays
     * by 0.86.
     */
    private static float shake;
    /**
     * The shake value captured at the start of decay each tick; this is what onCameraAngles reads
     * every frame.
     */
    private static float shakeNow;
    /**
     * Proximity darkening of the screen edge, eased toward a distance-based target by 8 percent of
     * the gap each tick.
     */
    private static float vignette;
    /**
     * Short spikes of edge darkening added on top of vignette; set by events and decayed by 0.86
     * each tick.
     */
    private static float vignettePulse;
    /**
     * Ticks left until the next whisper sound; counts down only while whispers finds a hunting
     * warden in range.
     */
    private static int whisperTimer = 200;

    /**
     * Holds only static members and is never instantiated.
     */
    private ClientWardenFx() {
    }

    // --- Message dispatch ---

    public static void handle(AncientWardenFxPayload payload) {
        // Without a level there is nothing to spawn into, so the payload is dropped rather than
        // queued.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // The payload carries two vectors, two floats and two ints whose meaning depends on kind;
        // each case below unpacks them, often casting floats to ints for ids and tick counts.
        Vec3 a = payload.a();
        Vec3 b = payload.b();
        float f1 = payload.f1();
        float f2 = payload.f2();
        int id = payload.id();
        int other = payload.other();
        switch (payload.kind()) {
            case AncientWardenFxPayload.KIND_MELEE -> melee(level, a, b);
            case AncientWardenFxPayload.KIND_SLAM -> slam(level, a, f1, f2);
            // For a mark: f1 is the mark id, b.x the windup, b.y the duration in ticks, b.z the
            // radius, f2 the style and other the id of the entity to follow.
            case AncientWardenFxPayload.KIND_MARK -> mark(level, (int) f1, a, (int) b.x, (int) b.y, b.z, (int) f2, other);
            case AncientWardenFxPayload.KIND_MARK_LOCK -> {
                // A lock for an id no longer in MARKS, for example one that already erupted, is
                // ignored.
                MarkFx mark = MARKS.get((int) f1);
                if (mark != null) {
                    mark.lock(a);
                }
            }
            // For an eruption: f1 is the mark id, f2 the tentacle height, b.x the radius, b.y
            // above 0.5 means the strike hit, and b.z the style.
            case AncientWardenFxPayload.KIND_ERUPT -> erupt(level, (int) f1, a, f2, b.x, b.y > 0.5D, (int) b.z);
            case AncientWardenFxPayload.KIND_GRASP_SEIZE -> graspSeize(level, id, a, other);
            case AncientWardenFxPayload.KIND_GRASP_END -> {
                GraspTentacle grasp = GRASPS.get(id);
                if (grasp != null) {
                    // f1 above 0.5 means the arm was severed, which makes it burst at its tip
                    // instead of only retracting.
                    grasp.release(level, f1 > 0.5F);
                }
            }
            case AncientWardenFxPayload.KIND_DEVOUR -> devour(level, a, other);
            case AncientWardenFxPayload.KIND_DIG -> dig(level, a);
            // Durations are floored at 1 tick because the effects divide by them when computing
            // progress.
            case AncientWardenFxPayload.KIND_EMERGE_MARK -> add(new EmergeMark(level, a, Math.max(1, (int) f1), f2));
            case AncientWardenFxPayload.KIND_EMERGE -> emerge(level, a, f1);
            case AncientWardenFxPayload.KIND_SONIC_CHARGE -> add(new SonicCharge(id, Math.max(1, (int) f1)));
            case AncientWardenFxPayload.KIND_SONIC_BEAM -> sonicBeam(level, a, b, f1);
            case AncientWardenFxPayload.KIND_SENTINEL -> {
                // The sentinel id travels in f2 and its life in f1; a replaced sentinel is flagged
                // dead so it leaves EFFECTS on the next tick instead of lingering without a map
                // entry.
                SentinelFx sentinel = new SentinelFx((int) f2, a, Math.max(1, (int) f1));
                SentinelFx old = SENTINELS.put(sentinel.id, sentinel);
                if (old != null) {
                    old.dead = true;
                }
                add(sentinel);
                sentinelBloom(level, a);
            }
            case AncientWardenFxPayload.KIND_SENTINEL_ALERT -> {
                SentinelFx sentinel = SENTINELS.get((int) f2);
                if (sentinel != null) {
                    sentinel.alert(level, Math.max(1, (int) f1));
                }
            }
            case AncientWardenFxPayload.KIND_SENTINEL_BURST -> {
                // A burst drops the map entry and kills the effect at once, while FADE below drops
                // the entry but lets the effect shrink away over 12 ticks; in both cases later
                // alerts no longer reach it.
                SentinelFx sentinel = SENTINELS.remove((int) f2);
                if (sentinel != null) {
                    sentinel.dead = true;
                }
                sentinelBurst(level, a, f1);
            }
            case AncientWardenFxPayload.KIND_SENTINEL_FADE -> {
                SentinelFx sentinel = SENTINELS.remove((int) f2);
                if (sentinel != null) {
                    sentinel.fading = true;
                }
            }
            case AncientWardenFxPayload.KIND_SOUL_DRAIN -> soulDrain(level, id, other, Math.max(1, (int) f1));
            case AncientWardenFxPayload.KIND_HARVEST_BREAK -> harvestBreak(level, a);
            // For a tide ring: f1 is the radius, f2 the ticks until eruption, b.x the gap seed and
            // b.y the segment count.
            case AncientWardenFxPayload.KIND_TIDE_RING -> add(new TideRing(level, a, f1, Math.max(1, (int) f2), (int) b.x, (int) b.y));
            case AncientWardenFxPayload.KIND_ROAR -> roar(level, id, a, (int) f1);
            case AncientWardenFxPayload.KIND_PHASE -> phase(level, id, a, (int) f1);
            case AncientWardenFxPayload.KIND_DEATH -> death(level, id, a);
            case AncientWardenFxPayload.KIND_STAGGER -> stagger(level, a);
            case AncientWardenFxPayload.KIND_HEAR -> hear(level, id, other, a);
            case AncientWardenFxPayload.KIND_RISE -> rise(level, a);
            case AncientWardenFxPayload.KIND_HEART_AWAKEN -> heartAwaken(level, a);
            case AncientWardenFxPayload.KIND_HEART_EXPOSED -> heartExposed(level, a);
            case AncientWardenFxPayload.KIND_HEART_DESTROYED -> heartDestroyed(level, a);
            case AncientWardenFxPayload.KIND_SEAL_DISSOLVE -> sealDissolve(level, a);
            case AncientWardenFxPayload.KIND_DARK_PULSE -> darkPulse(level, a, f1);
            // Unknown kinds are ignored.
            default -> {
            }
        }
    }

    /**
     * Queued effects join EFFECTS, and so first tick and render, only at the next onClientTick
     * merge.
     */
    private static void add(Effect effect) {
        ADDED.add(effect);
    }

    // --- Tick ---

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Leaving the world: every list, map and screen value is cleared so no effect carries into
        // the next level.
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) {
            EFFECTS.clear();
            ADDED.clear();
            MARKS.clear();
            SENTINELS.clear();
            GRASPS.clear();
            STREAMS.clear();
            CREEP.clear();
            flash = 0.0F;
            shake = 0.0F;
            vignette = 0.0F;
            vignettePulse = 0.0F;
            return;
        }
        // While paused nothing ages; rendering still runs and draws effects at their current age.
        if (minecraft.isPaused()) {
            return;
        }

        // Effects queued by handle since the last tick join first, so they get one tick before
        // their first frame.
        EFFECTS.addAll(ADDED);
        ADDED.clear();
        Iterator<Effect> iterator = EFFECTS.iterator();
        while (iterator.hasNext()) {
            Effect effect = iterator.next();
            // tick returns true when the effect is finished; onRemoved runs before removal so
            // map-backed effects can drop their own entries.
            if (effect.tick(level)) {
                effect.onRemoved();
                iterator.remove();
            }
        }
        // Effects spawned inside tick() join the list before rendering.
        EFFECTS.addAll(ADDED);
        ADDED.clear();
        // Streams count down their life here and end when the warden or victim is gone.
        STREAMS.values().removeIf(stream -> stream.tick(level));

        // A hunting warden nearby darkens the screen edges.
        float distance = 0.0F;
        // With no camera entity, ambience, creep ticking and whispers are skipped and distance
        // stays 0, so vignette eases toward 0.
        Entity viewer = minecraft.getCameraEntity();
        if (viewer != null) {
            // Only living wardens within a 96-block box around the viewer get ambience and count
            // toward the darkening.
            List<AncientGiantWardenEntity> wardens = level.getEntitiesOfClass(AncientGiantWardenEntity.class,
                    viewer.getBoundingBox().inflate(96.0D), Entity::isAlive);
            for (AncientGiantWardenEntity warden : wardens) {
                ambient(level, warden, viewer);
                double d = viewer.distanceTo(warden);
                if (warden.isHunting() && d < 52.0D) {
                    // Linear falloff to 0 at 52 blocks, weighted by phase: at 26 blocks in phase
                    // 2, k is 0.5 and the target is 0.5 × (0.22 + 0.20) = 0.21; the strongest
                    // warden wins.
                    float k = (float) (1.0D - d / 52.0D);
                    distance = Math.max(distance, k * (0.22F + 0.10F * warden.getPhase()));
                }
            }
            // Creep lists are ticked inside this key filter; a list is dropped once empty unless
            // its key is the id of an Ancient Warden, so position-keyed lists from rise go away
            // once their patches expire.
            CREEP.keySet().removeIf(id -> {
                Entity entity = level.getEntity(id);
                List<Creep> list = CREEP.get(id);
                list.removeIf(Creep::tick);
                return list.isEmpty() && !(entity instanceof AncientGiantWardenEntity);
            });
            whispers(level, viewer, wardens);
        }

        // Eased approach: from 0 toward a target of 0.21 the first tick adds 0.0168, so changes in
        // distance fade in over many ticks.
        vignette += (distance - vignette) * 0.08F;
        vignettePulse *= 0.86F;
        flash *= 0.82F;
        if (flash < 0.004F) {
            flash = 0.0F;
        }
        // Captured before decay, so a shake raised during this tick reaches the camera at full
        // strength for the next frames.
        shakeNow = shake;
        shake *= 0.86F;
        if (shake < 0.003F) {
            shake = 0.0F;
        }
    }

    /** Per-tick presence of a warden: heartbeat, creep, particles around its body. */
    private static void ambient(ClientLevel level, AncientGiantWardenEntity warden, Entity viewer) {
        // Sunk deeper than 8 blocks counts as underground, the same test renderWardenGlow uses.
        int age = warden.tickCount;
        int phase = warden.getPhase();
        boolean underground = warden.isUnderground() || warden.getClientSink(0.0F) > 8.0F;
        int action = warden.getClientAction();
        // wake runs before the underground check, so its ground effects still play while the
        // warden is below the surface.
        if (action == 6) {
            wake(level, warden, viewer);
        }
        if (underground) {
            return;
        }

        // The heartbeat quickens with anger; a hunting warden nearby also pulses the vignette.
        int beat = 40 - Mth.floor(Mth.clamp(warden.getClientAngerLevel() / 80.0F, 0.0F, 1.0F) * 30.0F);
        if (beat > 0 && age % beat == 0) {
            add(new HeartPulse(level, warden, phase));
            double d = viewer.distanceTo(warden);
            if (warden.isHunting() && d < 40.0D) {
                // Pulse strength falls linearly to 0 at 40 blocks: at 20 blocks in phase 1 it is
                // 0.5 × 0.17 = 0.085, kept only if larger than the current pulse.
                vignettePulse = Math.max(vignettePulse, (float) (1.0D - d / 40.0D) * (0.12F + 0.05F * phase));
            }
        }

        // Creep patches spread around it, faster while it walks.
        Vec3 moved = warden.position().subtract(warden.xo, warden.yo, warden.zo);
        // Compares the squared horizontal move since the previous tick, about 0.045 blocks, to
        // decide whether the warden is walking.
        boolean walking = moved.horizontalDistanceSqr() > 0.002D;
        if (age % (walking ? 6 : 24) == 0) {
            // At most 60 patches per warden from this path; each lands within 3 + phase blocks, on
            // ground searched from one block above the feet.
            List<Creep> list = CREEP.computeIfAbsent(warden.getId(), key -> new ArrayList<>());
            if (list.size() < 60) {
                double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
                double radius = RANDOM.nextDouble() * (3.0D + phase);
                Vec3 at = new Vec3(warden.getX() + Math.cos(angle) * radius, warden.getY() + 1.0D,
                        warden.getZ() + Math.sin(angle) * radius);
                double ground = groundY(level, at.x, at.z, at.y);
                // Patch size ranges from 1.6 to 3.2 + 0.4 × phase blocks, and life from 280 to 439
                // ticks.
                list.add(new Creep(new Vec3(at.x, ground, at.z), 1.6D + RANDOM.nextDouble() * (1.6D + phase * 0.4D),
                        280 + RANDOM.nextInt(160)));
            }
        }

        // Soul smoke from the chest (thicker from phase 3) and glow motes around the head.
        Vec3 chest = chest(warden);
        // From phase 3 the chest smoke spawns every 3 ticks instead of every 6.
        if (age % (phase >= 3 ? 3 : 6) == 0) {
            bulk(level, ParticleTypes.SCULK_SOUL, chest.x + spread(1.4D), chest.y + spread(1.6D), chest.z + spread(1.4D),
                    spread(0.02D), 0.03D + RANDOM.nextDouble() * 0.04D, spread(0.02D));
        }
        if (age % 4 == 0) {
            // Motes appear 19.625 blocks above the feet, spread 3.2 blocks sideways and 2
            // vertically.
            Vec3 crown = warden.position().add(0.0D, 15.5D + 4.125D, 0.0D);
            bulk(level, ParticleTypes.GLOW, crown.x + spread(3.2D), crown.y + spread(2.0D), crown.z + spread(3.2D),
                    0.0D, 0.01D, 0.0D);
        }

        // Sculk pops and ink around its feet.
        if (age % 3 == 0) {
            double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
            double radius = 2.0D + RANDOM.nextDouble() * 3.0D;
            // One pop in three on average is ink, spawned 2 to 5 blocks from the feet.
            bulk(level, RANDOM.nextInt(3) == 0 ? ParticleTypes.SQUID_INK : ParticleTypes.SCULK_CHARGE_POP,
                    warden.getX() + Math.cos(angle) * radius, warden.getY() + 0.2D, warden.getZ() + Math.sin(angle) * radius,
                    0.0D, 0.02D, 0.0D);
        }

        // Devour anticipation: soul motes drawn inward to the chest.
        if (action == 10 && age % 2 == 0) {
            // When the client action is 10 the spawn angle advances 0.25 rad per tick plus jitter,
            // tracing a rough spiral 9 to 15 blocks out.
            double angle = age * 0.25D + RANDOM.nextDouble();
            double radius = 9.0D + RANDOM.nextDouble() * 6.0D;
            Vec3 at = new Vec3(warden.getX() + Math.cos(angle) * radius,
                    chest.y - 4.0D + RANDOM.nextDouble() * 8.0D, warden.getZ() + Math.sin(angle) * radius);
            // Velocity is 6 percent of the offset per tick, so a mote starting 12 blocks out
            // begins moving at 0.72 blocks per tick toward the chest.
            Vec3 velocity = chest.subtract(at).scale(0.06D);
            particle(level, ParticleTypes.SCULK_SOUL, at.x, at.y, at.z, velocity.x, velocity.y, velocity.z);
        }
    }

    /** Sounds played around the viewer while a warden hunts nearby: cave ambience, clicking or a far shriek. */
    private static void whispers(ClientLevel level, Entity viewer, List<AncientGiantWardenEntity> wardens) {
        // Pick the nearest hunting warden.
        AncientGiantWardenEntity close = null;
        // Starting best at 44 means only hunting wardens closer than 44 blocks qualify.
        double best = 44.0D;
        for (AncientGiantWardenEntity warden : wardens) {
            double d = viewer.distanceTo(warden);
            if (warden.isHunting() && d < best) {
                best = d;
                close = warden;
            }
        }
        if (close == null) {
            return;
        }
        // The timer only counts down while such a warden is near; otherwise it keeps its value for
        // the next encounter.
        if (--whisperTimer > 0) {
            return;
        }
        // Next wait is 140 to 339 ticks, shortened by 30 per phase: phase 3 gives 50 to 249.
        whisperTimer = 140 + RANDOM.nextInt(200) - close.getPhase() * 30;
        double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
        // The sound is placed 7 blocks from the viewer in a random horizontal direction and 1.5
        // up, then one of three sounds is picked with equal chance.
        Vec3 at = viewer.position().add(Math.cos(angle) * 7.0D, 1.5D, Math.sin(angle) * 7.0D);
        switch (RANDOM.nextInt(3)) {
            case 0 -> level.playLocalSound(at.x, at.y, at.z, SoundEvents.AMBIENT_CAVE.value(), SoundSource.HOSTILE,
                    0.8F, 0.6F, false);
            case 1 -> level.playLocalSound(at.x, at.y, at.z, SoundEvents.SCULK_CLICKING, SoundSource.HOSTILE,
                    1.2F, 0.5F, false);
            default -> level.playLocalSound(at.x, at.y, at.z, SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.HOSTILE,
                    0.35F, 0.45F, false);
        }
    }

    /** Ground breaking up around the warden: scars, debris, breaking sounds and a tremor. */
    private static void wake(ClientLevel level, AncientGiantWardenEntity warden, Entity viewer) {
        Vec3 at = warden.position();
        // Ground is searched from one block above the feet so the scar and debris sit on the
        // surface below.
        double ground = groundY(level, at.x, at.z, at.y + 1.0D);
        Vec3 floor = new Vec3(at.x, ground, at.z);
        // A scar every other tick.
        if (warden.tickCount % 2 == 0) {
            // At 50 ticks per scar, a continuous wake keeps up to 25 scars alive.
            add(new WakeScar(floor));
        }
        // Block and sculk debris around it.
        BlockState ground3x3 = level.getBlockState(BlockPos.containing(at.x, ground - 0.5D, at.z));
        for (int i = 0; i < 6; i++) {
            double x = at.x + spread(2.6D);
            double z = at.z + spread(2.6D);
            if (!ground3x3.isAir()) {
                bulk(level, new BlockParticleOption(ParticleTypes.BLOCK, ground3x3), x, ground + 0.1D, z,
                        0.0D, 0.30D, 0.0D);
            }
            bulk(level, i % 2 == 0 ? ParticleTypes.SCULK_CHARGE_POP : ParticleTypes.SQUID_INK,
                    x, ground + 0.1D, z, spread(0.05D), 0.08D, spread(0.05D));
        }
        if (warden.tickCount % 8 == 0) {
            // Breaking sound every 8 ticks of the warden's age.
            sound(level, floor, SoundEvents.SCULK_BLOCK_BREAK, 2.0F, 0.4F);
        }
        double d = viewer.distanceTo(warden);
        if (d < 24.0D) {
            // Shake falls linearly from 0.35 at the warden to 0 at 24 blocks.
            addShake((float) (1.0D - d / 24.0D) * 0.35F);
        }
    }

    // --- Presentation ---

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Pre event) {
        GuiGraphics graphics = event.getGuiGraphics();
        // Distance darkening and pulses add up, capped at 0.95, and nothing is drawn below 0.01.
        float vig = Mth.clamp(vignette + vignettePulse, 0.0F, 0.95F);
        if (vig > 0.01F) {
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.enableBlend();
            // With source factor ZERO and destination ONE_MINUS_SRC_COLOR the screen is multiplied
            // by one minus the tinted texture colour, so bright texels darken; alpha uses ONE and
            // ZERO. The red tint is largest, so red is removed most and a blue-green cast is left.
            RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
                    GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
            // Darken the channels unevenly rather than to pure black.
            graphics.setColor(vig, vig * 0.72F, vig * 0.62F, 1.0F);
            // Region and texture size are both the GUI size, so the whole texture stretches once
            // across the screen at z of -90.
            graphics.blit(VIGNETTE, 0, 0, -90, 0.0F, 0.0F, graphics.guiWidth(), graphics.guiHeight(),
                    graphics.guiWidth(), graphics.guiHeight());
            // Colour, depth and blend state are restored so the rest of the GUI draws normally.
            graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }

        float white = Mth.clamp(flash, 0.0F, 1.0F);
        if (white > 0.003F) {
            // The alpha byte is flash × 200, so a full flash covers about 78 percent; at 0.5 the
            // alpha is 100, above the 24-bit flashColor.
            graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(),
                    ((int) (white * 200.0F) << 24) | flashColor);
        }
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // Strength is capped at 1.8, so the largest swing is 3.4 × 1.8 = 6.12 degrees before the
        // per-axis factors.
        float strength = Math.min(1.8F, shakeNow);
        if (strength <= 0.002F) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        // Game time plus partial tick drives three sines with different frequencies and phases, so
        // pitch, yaw and roll never move in lockstep; at strength 1 pitch swings within about
        // ±2.04 degrees.
        double time = minecraft.level.getGameTime() + event.getPartialTick();
        float amplitude = 3.4F * strength;
        event.setPitch(event.getPitch() + (float) Math.sin(time * 4.7D) * amplitude * 0.6F);
        event.setYaw(event.getYaw() + (float) Math.sin(time * 3.3D + 1.2D) * amplitude * 0.35F);
        event.setRoll(event.getRoll() + (float) Math.sin(time * 6.1D + 0.4D) * amplitude * 0.45F);
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires at several stages; drawing only here puts the effects after the world's
        // particles.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) {
            return;
        }
        Camera cam = minecraft.gameRenderer.getMainCamera();
        Vec3 camera = cam.getPosition();
        // Wardens in range glow even when no effect is active.
        List<AncientGiantWardenEntity> glowing = level.getEntitiesOfClass(AncientGiantWardenEntity.class,
                new AABB(camera, camera).inflate(128.0D), Entity::isAlive);
        // Nothing to draw, so no buffers are requested.
        if (EFFECTS.isEmpty() && STREAMS.isEmpty() && CREEP.isEmpty() && glowing.isEmpty()) {
            return;
        }
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vector3f leftF = cam.getLeftVector();
        Vector3f upF = cam.getUpVector();
        // The camera's left and up vectors let flares and billboard rings face the viewer.
        Vec3 left = new Vec3(leftF.x(), leftF.y(), leftF.z());
        Vec3 up = new Vec3(upF.x(), upF.y(), upF.z());
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();

        // Shade emits one winding because SHADE disables culling; it is flushed first so darkness
        // lies beneath the sculk and the glow.
        Geo shade = new Geo(buffers.getBuffer(SHADE), camera, left, up, false);
        for (Effect effect : EFFECTS) {
            effect.renderShade(shade, pt);
        }
        for (List<Creep> list : CREEP.values()) {
            for (Creep creep : list) {
                creep.renderShade(shade, pt);
            }
        }
        // Each endBatch flushes one render type before the next pass begins, which keeps the pass
        // order on screen.
        buffers.endBatch(SHADE);

        // Textured sculk, lit by the world's light.
        Tex tex = new Tex(buffers.getBuffer(SCULK), camera, level);
        for (List<Creep> list : CREEP.values()) {
            for (Creep creep : list) {
                creep.renderSculk(tex, pt);
            }
        }
        for (Effect effect : EFFECTS) {
            effect.renderSculk(tex, pt);
        }
        buffers.endBatch(SCULK);

        // The glow Geo emits each triangle in both windings, so glow shows from either side.
        Geo glow = new Geo(buffers.getBuffer(DivinityRenderTypes.rays()), camera, left, up, true);
        for (Effect effect : EFFECTS) {
            effect.renderGlow(glow, pt);
        }
        for (SoulStream stream : STREAMS.values()) {
            stream.renderGlow(level, glow, pt);
        }
        for (List<Creep> list : CREEP.values()) {
            for (Creep creep : list) {
                creep.renderGlow(glow, pt);
            }
        }
        // Glow around each visible warden.
        for (AncientGiantWardenEntity warden : glowing) {
            renderWardenGlow(glow, warden, pt);
        }
        buffers.endBatch(DivinityRenderTypes.rays());
    }

    private static void renderWardenGlow(Geo g, AncientGiantWardenEntity warden, float pt) {
        // A buried or deeply sunk warden gets no glow, matching the skip in ambient.
        if (warden.isUnderground() || warden.getClientSink(pt) > 8.0F) {
            return;
        }
        float age = warden.tickCount + pt;
        Vec3 at = warden.getPosition(pt);
        int phase = warden.getPhase();
        float surge = warden.getHeartAnimation(pt);
        // Hunting raises the base from 0.10 to 0.22, and the heart animation adds up to 0.25:
        // hunting with a surge of 0.4 gives 0.32, so the feet ring is drawn at alpha 0.16.
        float intensity = (warden.isHunting() ? 0.22F : 0.10F) + 0.25F * surge;
        double y = at.y + 0.06D;
        Vec3 feet = new Vec3(at.x, y, at.z);
        // A ring at the feet, a second one from phase 2 and a chest flare from phase 3.
        g.softRing(feet, Geo.UP, 4.5D + 0.30D * Math.sin(age * 0.1D), 0.35D,
                CYAN.alpha(intensity * 0.5F), 40);
        if (phase >= 2) {
            g.softRing(feet, Geo.UP, 7.0D + 0.40D * Math.sin(age * 0.07D + 1.0D), 0.25D,
                    TEAL.alpha(intensity * 0.4F), 48);
        }
        if (phase >= 3) {
            g.flare(chest(warden, pt), 2.6D, CYAN.alpha(0.22F + 0.20F * surge));
        }
    }

    // --- Effect building blocks ---

    private record Rgba(float r, float g, float b, float a) {
        /**
         * Scales rather than replaces the alpha, clamped to 0..1; alpha(0) yields the same colour
         * fully clear, which every feathered edge uses.
         */
        Rgba alpha(float scale) {
            return new Rgba(r, g, b, Mth.clamp(a * scale, 0.0F, 1.0F));
        }
    }

    /** Coloured triangle emitter in camera-relative space. */
    private static final class Geo {
        /**
         * Shared world-up vector, also used by Tex as the fallback normal and tube tangent.
         */
        static final Vec3 UP = new Vec3(0.0D, 1.0D, 0.0D);

        private final VertexConsumer consumer;
        final Vec3 camera;
        private final Vec3 left;
        private final Vec3 up;
        private final boolean doubleSided;

        /**
         * Vertices are written as offsets from the camera, so the floats stay small and precise
         * far from the world origin.
         */
        private Geo(VertexConsumer consumer, Vec3 camera, Vec3 left, Vec3 up, boolean doubleSided) {
            this.consumer = consumer;
            this.camera = camera;
            this.left = left;
            this.up = up;
            this.doubleSided = doubleSided;
        }

        private void vertex(Vec3 p, Rgba color) {
            consumer.addVertex((float) (p.x - camera.x), (float) (p.y - camera.y), (float) (p.z - camera.z))
                    .setColor(color.r, color.g, color.b, color.a);
        }

        /**
         * Three vertices per triangle for the TRIANGLES mode; doubleSided adds a copy with b and c
         * swapped, doubling the vertex count.
         */
        void tri(Vec3 a, Vec3 b, Vec3 c, Rgba ca, Rgba cb, Rgba cc) {
            vertex(a, ca);
            vertex(b, cb);
            vertex(c, cc);
            if (doubleSided) {
                vertex(a, ca);
                vertex(c, cc);
                vertex(b, cb);
            }
        }

        /**
         * a, b, c, d run around the quad's edge; it is split along the a–c diagonal into two
         * triangles.
         */
        void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, Rgba ca, Rgba cb, Rgba cc, Rgba cd) {
            tri(a, b, c, ca, cb, cc);
            tri(a, c, d, ca, cc, cd);
        }

        /** Perpendicular basis (u, v) of a ring normal. */
        static Vec3[] basis(Vec3 normal) {
            // Crossing with up fails when the normal is nearly vertical, so above |y| 0.99 the x
            // axis is used: for a normal of UP this gives u = (0, 0, -1) and w = (-1, 0, 0).
            Vec3 n = normal.normalize();
            Vec3 u = Math.abs(n.y) < 0.99D ? n.cross(UP).normalize() : n.cross(new Vec3(1.0D, 0.0D, 0.0D)).normalize();
            Vec3 w = n.cross(u).normalize();
            return new Vec3[]{u, w};
        }

        private Vec3 toCamera(Vec3 p) {
            // Points from p toward the camera; streak and ribbon cross their direction with it to
            // get a width that faces the viewer.
            return camera.subtract(p);
        }

        /** Flat annulus around a normal. */
        void ring(Vec3 center, Vec3 normal, double rIn, double rOut, int segments, Rgba inColor, Rgba outColor) {
            // Each of the segments quads takes inColor on the inner radius and outColor on the
            // outer; segments of 0 draws nothing.
            Vec3[] b = basis(normal);
            for (int i = 0; i < segments; i++) {
                double a0 = Math.PI * 2.0D * i / segments;
                double a1 = Math.PI * 2.0D * (i + 1) / segments;
                Vec3 d0 = b[0].scale(Math.cos(a0)).add(b[1].scale(Math.sin(a0)));
                Vec3 d1 = b[0].scale(Math.cos(a1)).add(b[1].scale(Math.sin(a1)));
                quad(center.add(d0.scale(rIn)), center.add(d0.scale(rOut)),
                        center.add(d1.scale(rOut)), center.add(d1.scale(rIn)),
                        inColor, outColor, outColor, inColor);
            }
        }

        /** Camera-facing soft annulus, feathered on both sides like {@link #softRing}. */
        void billboardRing(Vec3 center, double radius, double width, Rgba color, int segments) {
            // Built in the camera's left/up plane, so the ring faces the viewer; the inner band
            // runs from clear to colour and the outer from colour back to clear, with the inner
            // radius floored at 0.
            Rgba clear = color.alpha(0.0F);
            ringIn(center, left, up, Math.max(0.0D, radius - width), radius, segments, clear, color);
            ringIn(center, left, up, radius, radius + width, segments, color, clear);
        }

        /**
         * Same construction as ring but with a caller-given basis, used here for camera-facing
         * rings.
         */
        private void ringIn(Vec3 center, Vec3 u, Vec3 w, double rIn, double rOut, int segments, Rgba inColor, Rgba outColor) {
            for (int i = 0; i < segments; i++) {
                double a0 = Math.PI * 2.0D * i / segments;
                double a1 = Math.PI * 2.0D * (i + 1) / segments;
                Vec3 d0 = u.scale(Math.cos(a0)).add(w.scale(Math.sin(a0)));
                Vec3 d1 = u.scale(Math.cos(a1)).add(w.scale(Math.sin(a1)));
                quad(center.add(d0.scale(rIn)), center.add(d0.scale(rOut)),
                        center.add(d1.scale(rOut)), center.add(d1.scale(rIn)),
                        inColor, outColor, outColor, inColor);
            }
        }

        /**
         * Two-band soft annulus: opaque at {@code radius}, feathered to clear over
         * {@code softness} on both sides.
         */
        void softRing(Vec3 center, Vec3 normal, double radius, double softness, Rgba color, int segments) {
            // Two bands of segments quads each: radius 4.5 with softness 0.35 gives a band from
            // 4.15 to 4.5 fading in and one from 4.5 to 4.85 fading out.
            Rgba clear = color.alpha(0.0F);
            ring(center, normal, Math.max(0.0D, radius - softness), radius, segments, clear, color);
            ring(center, normal, radius, radius + softness, segments, color, clear);
        }

        /** Disc fading from its center to its rim. */
        void disc(Vec3 center, Vec3 normal, double radius, Rgba center_, Rgba rim, int segments) {
            // A triangle fan around the centre, colour blending from the centre colour to the rim
            // colour.
            Vec3[] b = basis(normal);
            for (int i = 0; i < segments; i++) {
                double a0 = Math.PI * 2.0D * i / segments;
                double a1 = Math.PI * 2.0D * (i + 1) / segments;
                Vec3 p0 = center.add(b[0].scale(Math.cos(a0) * radius)).add(b[1].scale(Math.sin(a0) * radius));
                Vec3 p1 = center.add(b[0].scale(Math.cos(a1) * radius)).add(b[1].scale(Math.sin(a1) * radius));
                tri(center, p0, p1, center_, rim, rim);
            }
        }

        /** Camera-facing point flare with a faded fringe. */
        void flare(Vec3 center, double size, Rgba color) {
            // A fixed 16-triangle fan in the camera plane with a clear rim, so the colour fades
            // from centre to edge.
            int segments = 16;
            Rgba rim = color.alpha(0.0F);
            for (int i = 0; i < segments; i++) {
                double a0 = Math.PI * 2.0D * i / segments;
                double a1 = Math.PI * 2.0D * (i + 1) / segments;
                Vec3 p0 = center.add(left.scale(Math.cos(a0) * size)).add(up.scale(Math.sin(a0) * size));
                Vec3 p1 = center.add(left.scale(Math.cos(a1) * size)).add(up.scale(Math.sin(a1) * size));
                tri(center, p0, p1, color, rim, rim);
            }
        }

        /** Soft camera-facing streak between two points. */
        void streak(Vec3 from, Vec3 to, double widthFrom, double widthTo, Rgba colorFrom, Rgba colorTo) {
            // A zero-length streak is skipped; its width is the axis crossed with the view
            // direction from the midpoint, so the strip faces the camera.
            Vec3 axis = to.subtract(from);
            if (axis.lengthSqr() < 1.0e-8D) {
                return;
            }
            Vec3 side = axis.cross(toCamera(from.add(to).scale(0.5D)));
            // Looking straight along the axis leaves no usable side, so it falls back to the axis
            // crossed with up; a vertical axis seen end-on is skipped.
            if (side.lengthSqr() < 1.0e-8D) {
                side = axis.cross(UP);
            }
            if (side.lengthSqr() < 1.0e-8D) {
                return;
            }
            side = side.normalize();
            strip(from, to, side, side, widthFrom, widthTo, colorFrom, colorTo);
        }

        /** The feathered two-quad strip shared by streaks and ribbons. */
        private void strip(Vec3 from, Vec3 to, Vec3 sideFrom, Vec3 sideTo, double widthFrom, double widthTo,
                Rgba colorFrom, Rgba colorTo) {
            // Two quads share the centre line at full colour and fade to clear at width on each
            // side, so the visible width is twice the given width.
            Rgba feathered = colorFrom.alpha(0.0F);
            Rgba feathered2 = colorTo.alpha(0.0F);
            quad(from.add(sideFrom.scale(widthFrom)), from, to, to.add(sideTo.scale(widthTo)),
                    feathered, colorFrom, colorTo, feathered2);
            quad(from, from.subtract(sideFrom.scale(widthFrom)), to.subtract(sideTo.scale(widthTo)), to,
                    colorFrom, feathered, feathered2, colorTo);
        }

        /**
         * A feathered bar lying in the plane of {@code normal}: its width runs along
         * the bar's direction crossed with {@code normal}.
         */
        void flatBar(Vec3 from, Vec3 to, Vec3 normal, double width, Rgba color) {
            // The width runs along the bar crossed with normal: with normal UP, a bar along +x
            // gets (1,0,0) × (0,1,0) = (0,0,1), so it widens along z; a bar parallel to normal is
            // skipped.
            Vec3 side = to.subtract(from).cross(normal);
            if (side.lengthSqr() < 1e-8D) {
                return;
            }
            side = side.normalize().scale(width);
            Rgba clear = color.alpha(0.0F);
            quad(from.add(side), from, to, to.add(side), clear, color, color, clear);
            quad(from, from.subtract(side), to.subtract(side), to, color, clear, clear, color);
        }

        /**
         * A camera-facing ribbon through a polyline: each point's width direction is
         * computed from the local tangent. {@code fadeTail} tapers it toward the first point.
         */
        void ribbon(List<Vec3> points, double width, Rgba color, boolean fadeTail) {
            // Fewer than two points make no segment.
            int n = points.size();
            if (n < 2) {
                return;
            }
            Vec3[] sides = new Vec3[n];
            for (int i = 0; i < n; i++) {
                // The tangent is the difference of the neighbours, one-sided at the ends, and the
                // width direction is perpendicular to it and to the view direction, falling back
                // to UP.
                Vec3 tangent = points.get(Math.min(n - 1, i + 1)).subtract(points.get(Math.max(0, i - 1)));
                Vec3 side = tangent.cross(toCamera(points.get(i)));
                sides[i] = side.lengthSqr() < 1.0e-8D ? UP : side.normalize();
            }
            for (int i = 0; i < n - 1; i++) {
                // With fadeTail the width and alpha scale by i / (n - 1): five points get 0, 0.25,
                // 0.5, 0.75 and 1, so the first point has no width.
                float k0 = fadeTail ? (float) i / (n - 1) : 1.0F;
                float k1 = fadeTail ? (float) (i + 1) / (n - 1) : 1.0F;
                strip(points.get(i), points.get(i + 1), sides[i], sides[i + 1],
                        width * k0, width * k1, color.alpha(k0), color.alpha(k1));
            }
        }
    }

    /**
     * Textured, lit geometry for the sculk family: vertices go to camera-relative space
     * with normals and block-atlas UVs.
     */
    private static final class Tex {
        private final VertexConsumer consumer;
        final Vec3 camera;
        private final ClientLevel level;

        private Tex(VertexConsumer consumer, Vec3 camera, ClientLevel level) {
            this.consumer = consumer;
            this.camera = camera;
            this.level = level;
        }

        /**
         * Resolves the id in the block atlas; quad then passes local 0..1 coordinates to getU and
         * getV to reach the sprite's region.
         */
        static TextureAtlasSprite sprite(ResourceLocation id) {
            return Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(id);
        }

        int light(Vec3 at) {
            // Light is sampled at one block position per call, so a whole decal or tube shares a
            // single value.
            int packed = LevelRenderer.getLightColor(level, BlockPos.containing(at));
            // Minimum block light of 5 so the sculk never goes fully dark.
            return LightTexture.pack(Math.max(LightTexture.block(packed), 5), LightTexture.sky(packed));
        }

        /**
         * Colour is grey shade × full alpha, darkening the texture; overlay is disabled and the
         * normal is written for the entity lighting.
         */
        private void vertex(Vec3 p, float u, float v, int light, Vec3 normal, float shade) {
            consumer.addVertex((float) (p.x - camera.x), (float) (p.y - camera.y), (float) (p.z - camera.z))
                    .setColor(shade, shade, shade, 1.0F)
                    .setUv(u, v)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal((float) normal.x, (float) normal.y, (float) normal.z);
        }

        /** One textured quad with its own shade. */
        void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, TextureAtlasSprite sprite,
                float u0, float v0, float u1, float v1, int light, float shade) {
            // The normal is (d - a) × (b - a). A degenerate quad falls back to UP rather than
            // normalizing a zero vector.
            Vec3 normal = d.subtract(a).cross(b.subtract(a));
            normal = normal.lengthSqr() < 1.0e-10D ? Geo.UP : normal.normalize();
            // UV corners: a takes (u0, v0), b (u1, v0), c (u1, v1), d (u0, v1).
            vertex(a, sprite.getU(u0), sprite.getV(v0), light, normal, shade);
            vertex(b, sprite.getU(u1), sprite.getV(v0), light, normal, shade);
            vertex(c, sprite.getU(u1), sprite.getV(v1), light, normal, shade);
            vertex(d, sprite.getU(u0), sprite.getV(v1), light, normal, shade);
        }

        /** A flat textured square lying on the ground, turned by {@code angle}. */
        void decal(Vec3 center, double radius, double angle, TextureAtlasSprite sprite, int light, float shade) {
            // At angle 0 the corners are (-r, -r), (r, -r), (r, r) and (-r, r) around the centre,
            // a 2r square; this winding gives quad a normal pointing up.
            double c = Math.cos(angle) * radius;
            double s = Math.sin(angle) * radius;
            Vec3 p0 = center.add(-c + s, 0.0D, -s - c);
            Vec3 p1 = center.add(c + s, 0.0D, s - c);
            Vec3 p2 = center.add(c - s, 0.0D, s + c);
            Vec3 p3 = center.add(-c - s, 0.0D, -s + c);
            quad(p0, p1, p2, p3, sprite, 0, 0, 1, 1, light, shade);
        }

        /** A textured tube along a spine, with per-point radii and a twist per segment. */
        void tube(List<Vec3> spine, double[] radii, int sides, TextureAtlasSprite sprite, int light,
                float shade, double twistPerSegment) {
            // Fewer than two spine points draw nothing; radii must hold one entry per spine point.
            int n = spine.size();
            if (n < 2) {
                return;
            }
            Vec3[] us = new Vec3[n];
            Vec3[] ws = new Vec3[n];
            for (int i = 0; i < n; i++) {
                // Each point builds its own cross-section frame from the local tangent, with UP
                // replacing a zero tangent.
                Vec3 tangent = spine.get(Math.min(n - 1, i + 1)).subtract(spine.get(Math.max(0, i - 1)));
                if (tangent.lengthSqr() < 1.0e-8D) {
                    tangent = Geo.UP;
                }
                Vec3[] basis = Geo.basis(tangent);
                us[i] = basis[0];
                ws[i] = basis[1];
            }
            for (int ring = 0; ring < n - 1; ring++) {
                for (int j = 0; j < sides; j++) {
                    // Each ring's angles are rotated by twistPerSegment times its index, so the
                    // faces spiral along the tube.
                    double a0 = Math.PI * 2.0D * j / sides + twistPerSegment * ring;
                    double a1 = Math.PI * 2.0D * (j + 1) / sides + twistPerSegment * ring;
                    double b0 = Math.PI * 2.0D * j / sides + twistPerSegment * (ring + 1);
                    double b1 = Math.PI * 2.0D * (j + 1) / sides + twistPerSegment * (ring + 1);
                    Vec3 p00 = ring(spine.get(ring), us[ring], ws[ring], radii[ring], a0);
                    Vec3 p01 = ring(spine.get(ring), us[ring], ws[ring], radii[ring], a1);
                    Vec3 p10 = ring(spine.get(ring + 1), us[ring + 1], ws[ring + 1], radii[ring + 1], b0);
                    Vec3 p11 = ring(spine.get(ring + 1), us[ring + 1], ws[ring + 1], radii[ring + 1], b1);
                    // Each side face maps the whole sprite, with u reversed by the corner order.
                    quad(p01, p00, p10, p11, sprite, 1, 0, 0, 1, light, shade);
                }
            }
        }

        private static Vec3 ring(Vec3 center, Vec3 u, Vec3 w, double radius, double angle) {
            return center.add(u.scale(Math.cos(angle) * radius)).add(w.scale(Math.sin(angle) * radius));
        }
    }

    /** A swaying, curling tentacle spine of the given length. */
    private static List<Vec3> tentacleSpine(Vec3 base, double length, int segments, float age, float seed, double lean) {
        // Returns segments + 1 points rising from base; f is the height fraction, divided by at
        // least 1 so very short spines are not exaggerated.
        List<Vec3> points = new ArrayList<>(segments + 1);
        for (int i = 0; i <= segments; i++) {
            double s = length * i / segments;
            double f = s / Math.max(1.0D, length);
            // Sway grows with height; the curl pushes the upper part sideways.
            double swayX = Math.sin(age * 0.13D + seed + s * 0.22D) * (0.18D * s * (0.6D + 0.4D * f));
            double swayZ = Math.cos(age * 0.11D + seed * 1.3D + s * 0.19D) * (0.18D * s * (0.6D + 0.4D * f));
            // Curl grows with f² × s in a direction fixed by the seed: lean 0.15 on a length-10
            // spine bends the tip 1.5 blocks.
            double curl = lean * f * f * s;
            points.add(base.add(swayX + Math.cos(seed * 1.7D) * curl, s, swayZ + Math.sin(seed * 1.7D) * curl));
        }
        return points;
    }

    private static double[] tentacleRadii(int count, double base, double seed) {
        double[] radii = new double[count];
        for (int i = 0; i < count; i++) {
            // f runs from 0 at the root to 1 at the tip; a count of 1 gives f = 0.
            double f = (double) i / Math.max(1, count - 1);
            // Thick root, thin tip, with a gentle bump wave.
            double taper = Math.pow(1.0D - 0.86D * f, 0.9D);
            radii[i] = base * taper * (1.0D + 0.12D * Math.sin(i * 1.3D + seed));
        }
        return radii;
    }

    /** Glowing spots on every other spine point, and a flare at the tip. */
    private static void tentacleSpots(Geo g, List<Vec3> spine, double[] radii, float age, float seed, float visibility) {
        // Every other point from index 1 gets a spot offset 0.95 radii out horizontally at a
        // seed-based angle; the pulse keeps alpha between 10 and 100 percent of 0.8 × visibility.
        for (int i = 1; i < spine.size(); i += 2) {
            float pulse = 0.55F + 0.45F * Mth.sin(age * 0.4F + i * 0.9F + seed);
            Vec3 p = spine.get(i);
            double angle = seed * 3.1D + i * 2.4D;
            Vec3 off = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle)).scale(radii[i] * 0.95D);
            g.flare(p.add(off), 0.35D + radii[i] * 0.25D, CYAN.alpha(0.8F * pulse * visibility));
        }
        Vec3 tip = spine.get(spine.size() - 1);
        g.flare(tip, 0.6D, SOUL.alpha(0.7F * visibility));
    }

    // --- Helpers ---

    private static Vec3 camera() {
        // Camera position used by the distance falloffs for shake, flash and delayed sounds.
        return Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
    }

    private static boolean isLocalPlayer(int entityId) {
        Player player = Minecraft.getInstance().player;
        // False when there is no local player.
        return player != null && player.getId() == entityId;
    }

    /**
     * Linear falloff: half the range away gives half the peak; beyond the range nothing is added.
     */
    private static void shakeNear(Vec3 at, double range, float peak) {
        double d = camera().distanceTo(at);
        if (d < range) {
            addShake((float) (1.0D - d / range) * peak);
        }
    }

    private static void addShake(float amount) {
        // Taking the max means overlapping events do not stack into a larger shake.
        shake = Math.max(shake, amount);
    }

    private static void addFlash(float intensity, int color) {
        // A weaker flash is dropped entirely, so the colour on screen always belongs to the
        // strongest pending flash.
        if (intensity > flash) {
            flash = intensity;
            flashColor = color;
        }
    }

    private static void flashNear(Vec3 at, double range, float intensity, int color) {
        double d = camera().distanceTo(at);
        if (d < range) {
            addFlash((float) (1.0D - d / range) * intensity, color);
        }
    }

    private static void particle(ClientLevel level, ParticleOptions options, double x, double y, double z,
            double vx, double vy, double vz) {
        // Goes through the level's always-visible path, for one-off bursts and motes.
        level.addAlwaysVisibleParticle(options, true, x, y, z, vx, vy, vz);
    }

    private static void bulk(ClientLevel level, ParticleOptions options, double x, double y, double z,
            double vx, double vy, double vz) {
        // Goes through plain addParticle, for the frequent ambient spawns.
        level.addParticle(options, x, y, z, vx, vy, vz);
    }

    private static double spread(double range) {
        // Uniform in [-range, range).
        return (RANDOM.nextDouble() - 0.5D) * 2.0D * range;
    }

    private static Vec3 randomDirection() {
        // A uniform y with a uniform azimuth gives a unit vector spread evenly over the sphere.
        double y = RANDOM.nextDouble() * 2.0D - 1.0D;
        double theta = RANDOM.nextDouble() * Math.PI * 2.0D;
        double r = Math.sqrt(1.0D - y * y);
        return new Vec3(Math.cos(theta) * r, y, Math.sin(theta) * r);
    }

    private static double groundY(ClientLevel level, double x, double z, double near) {
        // Scans down at most 16 blocks from near and returns the top of the first block with a
        // collision shape; a full block at y 62 below air yields 63.0, a bottom slab 62.5. If none
        // is found near is returned unchanged.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(Mth.floor(x), Mth.floor(near), Mth.floor(z));
        for (int i = 0; i < 16; i++) {
            BlockState state = level.getBlockState(pos);
            if (!state.getCollisionShape(level, pos).isEmpty()) {
                return pos.getY() + state.getCollisionShape(level, pos).max(Direction.Axis.Y);
            }
            pos.move(0, -1, 0);
        }
        return near;
    }

    private static void sound(ClientLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        // Plays in the HOSTILE category with no distance delay.
        level.playLocalSound(at.x, at.y, at.z, sound, SoundSource.HOSTILE, volume, pitch, false);
    }

    /** Far-away booms (beyond 40 blocks) arrive late, delayed by distance. */
    private static void farBoom(Vec3 at, SoundEvent sound, float volume, float pitch) {
        double d = camera().distanceTo(at);
        // Only booms more than 40 blocks away are queued here, delayed by distance over
        // SOUND_SPEED ticks.
        if (d > 40.0D) {
            add(new DelayedSound(at, sound, volume, pitch, (int) (d / SOUND_SPEED)));
        }
    }

    private static AncientGiantWardenEntity warden(ClientLevel level, int id) {
        // A negative id, a missing entity, another entity type or a dead warden all give null.
        Entity entity = id < 0 ? null : level.getEntity(id);
        return entity instanceof AncientGiantWardenEntity warden && warden.isAlive() ? warden : null;
    }

    private static Vec3 forward(float yaw) {
        // Body yaw in degrees to a horizontal unit vector: yaw 0 gives (0, 0, 1) and yaw 90 gives
        // (-1, 0, 0).
        float r = yaw * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(r), 0.0D, Mth.cos(r));
    }

    private static Vec3 chest(AncientGiantWardenEntity warden) {
        // A partial tick of 1 uses the current tick's position and yaw.
        return chest(warden, 1.0F);
    }

    /**
     * Interpolates position and body yaw, then subtracts the current sink so the chest point
     * follows the warden into the ground.
     */
    private static Vec3 chest(AncientGiantWardenEntity warden, float pt) {
        Vec3 at = warden.getPosition(pt);
        Vec3 dir = forward(Mth.rotLerp(pt, warden.yBodyRotO, warden.yBodyRot));
        double sink = warden.getClientSink(pt);
        return new Vec3(at.x + dir.x * AncientWardenPose.CHEST_FORWARD, at.y + AncientWardenPose.CHEST_HEIGHT - sink,
                at.z + dir.z * AncientWardenPose.CHEST_FORWARD);
    }

    private static Vec3 mouth(AncientGiantWardenEntity warden, float pt) {
        Vec3 at = warden.getPosition(pt);
        Vec3 dir = forward(Mth.rotLerp(pt, warden.yBodyRotO, warden.yBodyRot));
        // 2.6 blocks ahead of the body at mouth height; unlike chest, sink is not subtracted.
        return new Vec3(at.x + dir.x * 2.6D, at.y + AncientWardenPose.MOUTH_HEIGHT, at.z + dir.z * 2.6D);
    }

    private static float easeOut(float t) {
        // Quadratic ease-out on a clamped t: 0.5 gives 0.75.
        t = Mth.clamp(t, 0.0F, 1.0F);
        return 1.0F - (1.0F - t) * (1.0F - t);
    }

    // --- Effect spawners ---

    private static void slam(ClientLevel level, Vec3 at, float radius, float duration) {
        // SlamWave takes the second value as the radius added per tick.
        add(new SlamWave(level, at, radius, duration));
        add(new Flare(at.add(0.0D, 1.0D, 0.0D), 6.0D, 10, CYAN));
        sculkDebris(level, at, 70, 3.0D, 0.7D);
        soulBurst(level, at.add(0.0D, 0.5D, 0.0D), 20, 0.5D);
        shakeNear(at, 40.0D, 1.3F);
        flashNear(at, 18.0D, 0.25F, 0x9CF6FF);
        // farBoom adds nothing within 40 blocks.
        farBoom(at, SoundEvents.GENERIC_EXPLODE.value(), 6.0F, 0.5F);
    }

    private static void sculkDebris(ClientLevel level, Vec3 at, int count, double radius, double speed) {
        BlockState sculk = Blocks.SCULK.defaultBlockState();
        BlockState under = level.getBlockState(BlockPos.containing(at.x, at.y - 0.5D, at.z));
        for (int i = 0; i < count; i++) {
            Vec3 dir = randomDirection();
            // Upward speed is at least half the given speed, so every chunk rises.
            double up = Math.abs(dir.y) * speed + speed * 0.5D;
            // Every third chunk is the floor block, the rest sculk.
            BlockState state = i % 3 == 0 && !under.isAir() ? under : sculk;
            particle(level, new BlockParticleOption(ParticleTypes.BLOCK, state),
                    at.x + spread(radius), at.y + 0.3D, at.z + spread(radius),
                    dir.x * speed, up, dir.z * speed);
        }
    }

    private static void soulBurst(ClientLevel level, Vec3 at, int count, double power) {
        for (int i = 0; i < count; i++) {
            Vec3 dir = randomDirection();
            // Each mote gets 40 to 100 percent of power; every fourth is a plain soul, and all get
            // a 0.05 upward bias.
            double speed = power * (0.4D + RANDOM.nextDouble() * 0.6D);
            particle(level, i % 4 == 0 ? ParticleTypes.SOUL : ParticleTypes.SCULK_SOUL,
                    at.x, at.y, at.z, dir.x * speed, dir.y * speed + 0.05D, dir.z * speed);
        }
    }

    /**
     * Jagged radial crack chains from {@code at}, as line segments in chain order.
     * The same seed gives the same pattern.
     */
    private static List<Vec3[]> cracks(Vec3 at, double reach, int chains, long seed) {
        // A seeded source makes the pattern a pure function of its arguments, so a stored crack
        // list stays the same every frame.
        RandomSource random = RandomSource.create(seed);
        List<Vec3[]> segments = new ArrayList<>();
        for (int c = 0; c < chains; c++) {
            // Chains start evenly around the circle plus up to 0.5 rad of jitter, each with 4 to 6
            // links turning up to ±0.45 rad and a total length of 0.6 to 1.1 times reach.
            double angle = Math.PI * 2.0D * c / chains + random.nextDouble() * 0.5D;
            Vec3 seg = at;
            double length = reach * (0.6D + random.nextDouble() * 0.5D);
            int links = 4 + random.nextInt(3);
            for (int l = 0; l < links; l++) {
                angle += (random.nextDouble() - 0.5D) * 0.9D;
                double step = length / links;
                Vec3 next = seg.add(Math.cos(angle) * step, 0.0D, Math.sin(angle) * step);
                // Segments are stored chain by chain, so a growing prefix in drawCracks completes
                // one chain before starting the next.
                segments.add(new Vec3[]{seg, next});
                seg = next;
            }
        }
        return segments;
    }

    /** Draws the first {@code grow} fraction of the crack segments. */
    private static void drawCracks(Geo g, List<Vec3[]> segments, float grow, double width, Rgba color) {
        // Rounds up, so any grow above 0 shows at least one segment: 50 segments at 0.3 show 15.
        int shown = Mth.clamp((int) Math.ceil(segments.size() * grow), 0, segments.size());
        for (int i = 0; i < shown; i++) {
            Vec3[] seg = segments.get(i);
            g.flatBar(seg[0], seg[1], Geo.UP, width, color);
        }
    }

    // --- Handlers ---

    private static void melee(ClientLevel level, Vec3 at, Vec3 dir) {
        sculkDebris(level, at, 14, 0.6D, 0.35D);
        for (int i = 0; i < 6; i++) {
            // The hit direction pushes the pops sideways at 0.3 of its x and z.
            particle(level, ParticleTypes.SCULK_CHARGE_POP, at.x + spread(0.8D), at.y + spread(0.8D), at.z + spread(0.8D),
                    dir.x * 0.3D + spread(0.1D), 0.1D, dir.z * 0.3D + spread(0.1D));
        }
        add(new ShockRing(at, Geo.UP, 4.0D, 0.6D, 8, CYAN));
        shakeNear(at, 14.0D, 0.35F);
    }

    private static void mark(ClientLevel level, int markId, Vec3 at, int windup, int duration,
            double radius, int kind, int followId) {
        MarkFx mark = new MarkFx(markId, at, windup, duration, radius, kind, followId);
        // A mark reusing an id replaces the entry; the old one is flagged done, and its onRemoved
        // leaves the new entry alone because it removes only itself.
        MarkFx old = MARKS.put(markId, mark);
        if (old != null) {
            old.done = true;
        }
        add(mark);
        // Every style but fissure announces itself with a charge sound.
        if (kind != AncientWardenFx.STYLE_FISSURE) {
            sound(level, at, SoundEvents.SCULK_BLOCK_CHARGE, 1.6F, 0.6F);
        }
        // A grasp aimed at this client's player also darkens the edges and plays an angry
        // listening sound.
        if (kind == AncientWardenFx.STYLE_GRASP && isLocalPlayer(followId)) {
            vignettePulse = Math.max(vignettePulse, 0.35F);
            sound(level, at, SoundEvents.WARDEN_LISTENING_ANGRY, 1.0F, 0.6F);
        }
    }

    /** The mark erupts: one tentacle from the marked spot, the ground broken open. */
    private static void erupt(ClientLevel level, int markId, Vec3 at, float height, double radius,
            boolean struck, int kind) {
        // The mark stops here regardless of its own countdown.
        MarkFx mark = MARKS.remove(markId);
        if (mark != null) {
            mark.done = true;
        }
        if (kind == AncientWardenFx.STYLE_GRASP) {
            // Tentacle life is 4 + hold + 9 ticks: 33 for a grasp, 23 for a fissure and 31 for
            // other styles, with body radii 1.5, 0.9 and 1.6.
            add(new Tentacle(level, at, height, 1.5D, 20, struck, kind, RANDOM.nextFloat() * 100.0F));
        } else {
            int hold = kind == AncientWardenFx.STYLE_FISSURE ? 10 : 18;
            add(new Tentacle(level, at, height, kind == AncientWardenFx.STYLE_FISSURE ? 0.9D : 1.6D,
                    hold, struck, kind, RANDOM.nextFloat() * 100.0F));
        }
        // The ring reaches 2 blocks beyond the eruption radius; the hole covers 0.9 of it for 60
        // ticks.
        add(new ShockRing(at.add(0.0D, 0.08D, 0.0D), Geo.UP, radius + 2.0D, 0.5D, 10, CYAN));
        add(new Hole(at, radius * 0.9D, 60));
        sculkDebris(level, at, kind == AncientWardenFx.STYLE_FISSURE ? 10 : 26, radius * 0.6D, 0.55D);
        shakeNear(at, kind == AncientWardenFx.STYLE_FISSURE ? 12.0D : 22.0D, struck ? 0.8F : 0.5F);
    }

    private static void graspSeize(ClientLevel level, int wardenId, Vec3 seizeAt, int playerId) {
        // The new grasp takes over the map entry; the old one is flagged done and, in its own
        // tick, removes the entry only while it still points to itself.
        GraspTentacle old = GRASPS.get(wardenId);
        if (old != null) {
            old.done = true;
        }
        GraspTentacle grasp = new GraspTentacle(wardenId, playerId, seizeAt);
        GRASPS.put(wardenId, grasp);
        add(grasp);
        // Consume the grasp mark at the seize point.
        MarkFx mark = null;
        // Any grasp-style mark within 4 blocks (squared distance below 16) qualifies; if several
        // do, whichever the map yields last is consumed.
        for (MarkFx candidate : MARKS.values()) {
            if (candidate.style == AncientWardenFx.STYLE_GRASP && candidate.pos.distanceToSqr(seizeAt) < 16.0D) {
                mark = candidate;
            }
        }
        if (mark != null) {
            mark.done = true;
            MARKS.remove(mark.id);
        }
        add(new Hole(seizeAt, 3.0D, 120));
        sculkDebris(level, seizeAt, 30, 1.5D, 0.6D);
        shakeNear(seizeAt, 20.0D, 0.7F);
        if (isLocalPlayer(playerId)) {
            addShake(1.0F);
            vignettePulse = Math.max(vignettePulse, 0.55F);
            // Only the seized player gets the full shake, a heavy pulse and a faint flash.
            addFlash(0.25F, 0x2830);
        }
    }

    private static void devour(ClientLevel level, Vec3 chest, int playerId) {
        add(new Flare(chest, 7.0D, 14, CYAN));
        add(new ShockRing(chest, null, 9.0D, 0.9D, 12, SOUL));
        soulBurst(level, chest, 50, 0.6D);
        shakeNear(chest, 30.0D, 1.1F);
        if (isLocalPlayer(playerId)) {
            addFlash(0.95F, 0x0A0E);
            addShake(1.6F);
            // The victim's pulse is set outright rather than maxed, jumping to 0.9.
            vignettePulse = 0.9F;
            sound(level, chest, SoundEvents.WARDEN_HEARTBEAT, 2.0F, 0.5F);
        } else {
            // Onlookers get only a distance-scaled flash.
            flashNear(chest, 24.0D, 0.3F, 0x9CF6FF);
        }
    }

    private static void dig(ClientLevel level, Vec3 at) {
        // A 5-block hole for 90 ticks with cracks reaching 9 blocks and 40-tick life.
        add(new Hole(at, 5.0D, 90));
        add(new CrackBurst(at, 9.0D, 40, RANDOM.nextLong()));
        sculkDebris(level, at, 60, 3.0D, 0.6D);
        shakeNear(at, 30.0D, 0.9F);
    }

    private static void emerge(ClientLevel level, Vec3 at, float radius) {
        add(new Flare(at.add(0.0D, 3.0D, 0.0D), 10.0D, 12, CYAN));
        add(new ShockRing(at.add(0.0D, 0.1D, 0.0D), Geo.UP, 18.0D, 1.2D, 14, CYAN));
        // A null normal makes this ring face the camera 6 blocks above the ground ring.
        add(new ShockRing(at.add(0.0D, 6.0D, 0.0D), null, 14.0D, 1.0D, 12, SOUL));
        add(new Hole(at, radius, 140));
        add(new CrackBurst(at, radius + 6.0D, 80, RANDOM.nextLong()));
        sculkDebris(level, at, 140, radius * 0.7D, 1.0D);
        soulBurst(level, at.add(0.0D, 2.0D, 0.0D), 40, 0.7D);
        shakeNear(at, 46.0D, 1.6F);
        flashNear(at, 20.0D, 0.35F, 0x9CF6FF);
        farBoom(at, SoundEvents.WARDEN_EMERGE, 8.0F, 0.7F);
    }

    private static void rise(ClientLevel level, Vec3 at) {
        add(new Hole(at, 5.5D, 160));
        add(new CrackBurst(at, 12.0D, 120, RANDOM.nextLong()));
        add(new ShockRing(at.add(0.0D, 0.1D, 0.0D), Geo.UP, 14.0D, 1.0D, 20, CYAN));
        // Creep patches around the spot, keyed by position.
        List<Creep> list = CREEP.computeIfAbsent(-1 - (int) (at.x * 31.0D + at.z), key -> new ArrayList<>());
        for (int i = 0; i < 24; i++) {
            double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
            // 24 patches 2 to 12 blocks out, lasting 300 to 499 ticks.
            double radius = 2.0D + RANDOM.nextDouble() * 10.0D;
            Vec3 patch = new Vec3(at.x + Math.cos(angle) * radius, at.y + 1.0D, at.z + Math.sin(angle) * radius);
            list.add(new Creep(new Vec3(patch.x, groundY(level, patch.x, patch.z, patch.y), patch.z),
                    2.0D + RANDOM.nextDouble() * 2.0D, 300 + RANDOM.nextInt(200)));
        }
        sculkDebris(level, at, 80, 3.0D, 0.6D);
        shakeNear(at, 40.0D, 1.0F);
    }

    private static void sonicBeam(ClientLevel level, Vec3 from, Vec3 to, float power) {
        add(new SonicBeam(from, to, power));
        Vec3 axis = to.subtract(from);
        double length = axis.length();
        // A beam shorter than 1e-4 has no direction, so no particles are spawned and shake uses
        // the origin.
        Vec3 dir = length < 1.0e-4D ? Vec3.ZERO : axis.scale(1.0D / length);
        // Sonic boom particles along the beam.
        for (double t = 1.0D; t < length; t += 2.0D) {
            Vec3 p = from.add(dir.scale(t));
            particle(level, ParticleTypes.SONIC_BOOM, p.x, p.y, p.z, 0.0D, 0.0D, 0.0D);
        }
        // Shake by the camera's distance to the beam.
        Vec3 camera = camera();
        // Projects the camera onto the beam and clamps to its ends to find the nearest point: 3
        // blocks from the beam gives shake (1 - 0.3) × 0.9 = 0.63.
        double proj = length < 1.0e-4D ? 0.0D : Mth.clamp(camera.subtract(from).dot(dir), 0.0D, length);
        double d = camera.distanceTo(from.add(dir.scale(proj)));
        if (d < 10.0D) {
            addShake((float) (1.0D - d / 10.0D) * 0.9F);
        }
        add(new Flare(to, 3.5D, 8, CYAN));
        farBoom(from, SoundEvents.WARDEN_SONIC_BOOM, 6.0F, 0.7F);
    }

    /** The ground breaks where a sentinel rises. */
    private static void sentinelBloom(ClientLevel level, Vec3 at) {
        sculkDebris(level, at, 12, 0.8D, 0.35D);
        // Pops rise slowly from within 0.8 blocks of the spot.
        for (int i = 0; i < 6; i++) {
            particle(level, ParticleTypes.SCULK_CHARGE_POP, at.x + spread(0.8D), at.y + 0.3D, at.z + spread(0.8D),
                    0.0D, 0.06D, 0.0D);
        }
    }

    /** A sentinel bursts. */
    private static void sentinelBurst(ClientLevel level, Vec3 at, float range) {
        // The ground ring reaches one block beyond the burst range; the camera-facing ring matches
        // it.
        add(new ShockRing(at.add(0.0D, 0.6D, 0.0D), Geo.UP, range + 1.0D, 0.7D, 9, CYAN));
        add(new ShockRing(at.add(0.0D, 1.0D, 0.0D), null, range, 0.6D, 9, SOUL));
        add(new Flare(at.add(0.0D, 1.0D, 0.0D), 4.0D, 9, CYAN));
        particle(level, ParticleTypes.SONIC_BOOM, at.x, at.y + 1.0D, at.z, 0.0D, 0.0D, 0.0D);
        sculkDebris(level, at, 24, 1.0D, 0.6D);
        shakeNear(at, 14.0D, 0.6F);
        flashNear(at, 8.0D, 0.25F, 0x9CF6FF);
    }

    /** Soul drain: keeps the stream alive and pulls motes off the victim. */
    private static void soulDrain(ClientLevel level, int wardenId, int playerId, int duration) {
        // The mask keeps a negative player id from sign-extending over the warden half: warden 5
        // and player 7 give 0x0000000500000007.
        long key = ((long) wardenId << 32) | (playerId & 0xFFFFFFFFL);
        SoulStream stream = STREAMS.get(key);
        if (stream == null) {
            stream = new SoulStream(wardenId, playerId);
            STREAMS.put(key, stream);
        }
        // Repeated drain messages extend the stream to at least duration + 2 ticks and never
        // shorten it.
        stream.life = Math.max(stream.life, duration + 2);
        Entity victim = level.getEntity(playerId);
        if (victim != null) {
            Vec3 at = victim.position().add(0.0D, victim.getBbHeight() * 0.6D, 0.0D);
            for (int i = 0; i < 3; i++) {
                particle(level, ParticleTypes.SCULK_SOUL, at.x + spread(0.4D), at.y + spread(0.5D), at.z + spread(0.4D),
                        0.0D, 0.04D, 0.0D);
            }
        }
        // Only the drained player gets the edge darkening.
        if (isLocalPlayer(playerId)) {
            vignettePulse = Math.max(vignettePulse, 0.45F);
        }
    }

    /** The drain is broken: shards and souls burst from the chest and every stream ends. */
    private static void harvestBreak(ClientLevel level, Vec3 chest) {
        add(new Shatter(chest, Vec3.ZERO, 26));
        add(new Flare(chest, 8.0D, 12, SOUL));
        add(new ShockRing(chest, null, 12.0D, 1.0D, 12, CYAN));
        soulBurst(level, chest, 70, 0.8D);
        shakeNear(chest, 40.0D, 1.2F);
        flashNear(chest, 30.0D, 0.4F, 0xD8FFFF);
        // Every stream ends, whichever warden it belongs to.
        STREAMS.clear();
    }

    private static void roar(ClientLevel level, int wardenId, Vec3 mouth, int phase) {
        for (int i = 0; i < 3; i++) {
            // Three camera-facing rings of radius 22, 30 and 38 blocks, lasting 16, 21 and 26
            // ticks, the first in soul colour.
            add(new ShockRing(mouth, null, 22.0D + i * 8.0D, 1.4D, 16 + i * 5, i == 0 ? SOUL : CYAN));
        }
        AncientGiantWardenEntity warden = warden(level, wardenId);
        // Without the warden entity, the ground is estimated 16.625 blocks below the mouth.
        Vec3 ground = warden != null ? warden.position() : mouth.subtract(0.0D, 13.0D + 3.625D, 0.0D);
        add(new ShockRing(ground.add(0.0D, 0.15D, 0.0D), Geo.UP, 30.0D, 1.6D, 22, CYAN));
        shakeNear(mouth, 64.0D, 1.4F);
        double d = camera().distanceTo(mouth);
        if (d < 64.0D) {
            // Pulse scales from 0.7 at the mouth to 0 at 64 blocks.
            vignettePulse = Math.max(vignettePulse, (float) (1.0D - d / 64.0D) * 0.7F);
        }
        for (int i = 0; i < 30; i++) {
            Vec3 dir = randomDirection();
            particle(level, ParticleTypes.SCULK_SOUL, mouth.x, mouth.y, mouth.z, dir.x * 0.6D, dir.y * 0.3D, dir.z * 0.6D);
        }
        farBoom(mouth, SoundEvents.WARDEN_ROAR, 8.0F, 0.55F);
    }

    private static void phase(ClientLevel level, int wardenId, Vec3 feet, int phase) {
        // A wide creep field around the feet, larger in later phases.
        List<Creep> list = CREEP.computeIfAbsent(wardenId, key -> new ArrayList<>());
        // Phase 2 adds 40 patches 4 to 30 blocks out; ambient adds no more to this list while it
        // holds 60 or more.
        int count = 20 + phase * 10;
        for (int i = 0; i < count; i++) {
            double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
            double radius = 4.0D + RANDOM.nextDouble() * (14.0D + phase * 6.0D);
            Vec3 patch = new Vec3(feet.x + Math.cos(angle) * radius, feet.y + 1.5D, feet.z + Math.sin(angle) * radius);
            list.add(new Creep(new Vec3(patch.x, groundY(level, patch.x, patch.z, patch.y), patch.z),
                    2.0D + RANDOM.nextDouble() * 3.0D, 360 + RANDOM.nextInt(240)));
        }
        add(new CrackBurst(feet, 26.0D, 120, RANDOM.nextLong()));
        AncientGiantWardenEntity warden = warden(level, wardenId);
        // Falls back to a point chest height above the feet when the warden is not present.
        Vec3 chest = warden != null ? chest(warden) : feet.add(0.0D, AncientWardenPose.CHEST_HEIGHT, 0.0D);
        soulBurst(level, chest, 90, 0.9D);
        add(new Flare(chest, 12.0D, 18, CYAN));
        flashNear(feet, 60.0D, 0.45F, 0x7FF0FF);
    }

    private static void death(ClientLevel level, int wardenId, Vec3 feet) {
        add(new Flare(feet.add(0.0D, 10.0D, 0.0D), 16.0D, 30, SOUL));
        add(new ShockRing(feet.add(0.0D, 0.2D, 0.0D), Geo.UP, 36.0D, 2.0D, 30, CYAN));
        add(new ShockRing(feet.add(0.0D, 10.0D, 0.0D), null, 26.0D, 1.6D, 24, SOUL));
        // Souls keep rising from the feet for 60 ticks.
        add(new SoulRelease(feet, 60));
        add(new CrackBurst(feet, 20.0D, 160, RANDOM.nextLong()));
        soulBurst(level, feet.add(0.0D, 10.0D, 0.0D), 140, 1.0D);
        shakeNear(feet, 70.0D, 1.6F);
        flashNear(feet, 60.0D, 0.6F, 0xD8FFFF);
        farBoom(feet, SoundEvents.WARDEN_DEATH, 10.0F, 0.5F);
        // Only the map entry goes; the grasp effect stays until its tick finds the warden gone and
        // starts retracting.
        GRASPS.remove(wardenId);
        // Streams drawing into this warden end at once.
        STREAMS.values().removeIf(stream -> stream.wardenId == wardenId);
    }

    private static void stagger(ClientLevel level, Vec3 chest) {
        // 18 fragments burst from the chest, alongside a soul flare and burst.
        add(new Shatter(chest, Vec3.ZERO, 18));
        add(new Flare(chest, 6.0D, 10, SOUL));
        soulBurst(level, chest, 40, 0.6D);
        shakeNear(chest, 34.0D, 0.9F);
    }

    /** The warden hears something: glow around its head, and a cue for the heard player. */
    private static void hear(ClientLevel level, int wardenId, int playerId, Vec3 shriekerAt) {
        AncientGiantWardenEntity warden = warden(level, wardenId);
        if (warden != null) {
            // Glow motes around the head.
            Vec3 head = warden.position().add(0.0D, 18.625D, 0.0D);
            for (int i = 0; i < 8; i++) {
                particle(level, ParticleTypes.GLOW, head.x + spread(3.0D), head.y + spread(1.5D), head.z + spread(3.0D),
                        0.0D, 0.02D, 0.0D);
            }
        }
        if (isLocalPlayer(playerId)) {
            vignettePulse = Math.max(vignettePulse, 0.4F);
            // The clicking plays at the shrieker position sent with the message, only for the
            // heard player.
            sound(level, shriekerAt, SoundEvents.SCULK_CLICKING, 0.8F, 0.6F);
        }
    }

    /** The heart awakens. */
    private static void heartAwaken(ClientLevel level, Vec3 chest) {
        // A camera-facing ring around the chest and a wider horizontal ring at chest height.
        add(new Flare(chest, 6.0D, 20, CYAN));
        add(new ShockRing(chest, null, 16.0D, 1.0D, 18, SOUL));
        add(new ShockRing(chest, Geo.UP, 24.0D, 1.2D, 26, CYAN));
        soulBurst(level, chest, 40, 0.5D);
        flashNear(chest, 30.0D, 0.25F, 0x7FF0FF);
        shakeNear(chest, 30.0D, 0.6F);
    }

    /** The heart is exposed. */
    private static void heartExposed(ClientLevel level, Vec3 chest) {
        // Shards burst from the chest with a short soul flare.
        add(new Shatter(chest, Vec3.ZERO, 22));
        add(new Flare(chest, 5.0D, 14, SOUL));
        soulBurst(level, chest, 30, 0.4D);
        shakeNear(chest, 24.0D, 0.6F);
    }

    /** The heart is destroyed. */
    private static void heartDestroyed(ClientLevel level, Vec3 chest) {
        // The largest chest burst: two rings, 40 shards and souls rising for 80 ticks from just
        // below the chest.
        add(new Flare(chest, 14.0D, 30, SOUL));
        add(new ShockRing(chest, null, 30.0D, 1.6D, 26, CYAN));
        add(new ShockRing(chest, Geo.UP, 40.0D, 2.0D, 34, SOUL));
        add(new Shatter(chest, Vec3.ZERO, 40));
        add(new SoulRelease(chest.subtract(0.0D, 1.0D, 0.0D), 80));
        soulBurst(level, chest, 160, 0.9D);
        shakeNear(chest, 60.0D, 1.5F);
        flashNear(chest, 50.0D, 0.7F, 0xE8FFFF);
        farBoom(chest, SoundEvents.WARDEN_DEATH, 10.0F, 0.4F);
    }

    /** A seal dissolves. */
    private static void sealDissolve(ClientLevel level, Vec3 at) {
        // A small flare with ink and soul motes alternating.
        add(new Flare(at, 1.6D, 10, CYAN));
        for (int i = 0; i < 8; i++) {
            particle(level, i % 2 == 0 ? ParticleTypes.SQUID_INK : ParticleTypes.SCULK_SOUL,
                    at.x + spread(0.5D), at.y + spread(0.5D), at.z + spread(0.5D),
                    spread(0.05D), 0.03D, spread(0.05D));
        }
    }

    /** A dark wave spreading outward. */
    private static void darkPulse(ClientLevel level, Vec3 at, float range) {
        // The wave grows to range over its 26-tick life; the pulse is 0.5 at the centre and 0 at
        // range.
        add(new DarkWave(at, range));
        double d = camera().distanceTo(at);
        if (d < range) {
            vignettePulse = Math.max(vignettePulse, 0.5F * (float) (1.0D - d / range));
        }
    }

    // --- Effects ---

    private interface Effect {
        /**
         * Return true once finished; the render methods default to nothing so each effect
         * overrides only the passes it draws, and onRemoved runs just before removal.
         */
        boolean tick(ClientLevel level);

        default void renderShade(Geo g, float pt) {
        }

        default void renderSculk(Tex t, float pt) {
        }

        default void renderGlow(Geo g, float pt) {
        }

        default void onRemoved() {
        }
    }

    /**
     * Plays its sound once after the delay and ends on that tick.
     */
    private static final class DelayedSound implements Effect {
        private final Vec3 at;
        private final SoundEvent sound;
        private final float volume;
        private final float pitch;
        private int delay;

        private DelayedSound(Vec3 at, SoundEvent sound, float volume, float pitch, int delay) {
            this.at = at;
            this.sound = sound;
            this.volume = volume;
            this.pitch = pitch;
            this.delay = delay;
        }

        @Override
        public boolean tick(ClientLevel level) {
            // With delay 5 the sound plays on the fifth tick; a delay of 0 or 1 plays on the
            // first.
            if (--delay > 0) {
                return false;
            }
            sound(level, at, sound, volume, pitch);
            return true;
        }
    }

    private static final class Flare implements Effect {
        private final Vec3 at;
        private final double radius;
        private final int life;
        private final Rgba color;
        private int age;

        private Flare(Vec3 at, double radius, int life, Rgba color) {
            this.at = at;
            this.radius = radius;
            this.life = life;
            this.color = color;
        }

        @Override
        public boolean tick(ClientLevel level) {
            // Lives exactly life ticks.
            return ++age >= life;
        }

        @Override
        public void renderGlow(Geo g, float pt) {
            // Quadratic fade: life 10 at age 5 gives time 0.5 and fade 0.25, so the outer flare
            // draws at alpha 0.2 while it grows from 0.7 to 1.2 radii.
            float time = Mth.clamp((age + pt) / life, 0.0F, 1.0F);
            float fade = (1.0F - time) * (1.0F - time);
            g.flare(at, radius * (0.7D + 0.5D * time), color.alpha(0.8F * fade));
            // A small white core a third of the radius across.
            g.flare(at, radius * 0.3D, WHITE.alpha(fade));
        }
    }

    private static final class ShockRing implements Effect {
        private final Vec3 at;
        /** null = camera-facing; otherwise a ring around this normal. */
        private final Vec3 normal;
        private final double radius;
        private final double width;
        private final int life;
        private final Rgba color;
        private int age;

        private ShockRing(Vec3 at, Vec3 normal, double radius, double width, int life, Rgba color) {
            this.at = at;
            this.normal = normal;
            this.radius = radius;
            this.width = width;
            this.life = life;
            this.color = color;
        }

        @Override
        public boolean tick(ClientLevel level) {
            return ++age >= life;
        }

        @Override
        public void renderGlow(Geo g, float pt) {
            // Radius eases out to full, alpha drops linearly from 0.9 and width halves over the
            // life.
            float time = Mth.clamp((age + pt) / life, 0.0F, 1.0F);
            double r = radius * easeOut(time);
            Rgba c = color.alpha((1.0F - time) * 0.9F);
            double w = width * (1.0D - 0.5D * time);
            if (normal == null) {
                g.billboardRing(at, r, w, c, 40);
            } else {
                // Ring segments scale with size, four per block of radius with at least 32: radius
                // 20 gives 80.
                g.softRing(at, normal, r, w, c, Math.max(32, (int) (r * 4.0D)));
            }
        }
    }

    /** Fragments flying out and slowing down, each drawn as a streak. */
    private static final class Shatter implements Effect {
        /**
         * Per-fragment position, velocity and streak direction.
         */
        private final Vec3[] pos;
        private final Vec3[] vel;
        private final Vec3[] spin;
        private int age;
        private static final int LIFE = 20;

        private Shatter(Vec3 at, Vec3 drift, int count) {
            pos = new Vec3[count];
            vel = new Vec3[count];
            spin = new Vec3[count];
            for (int i = 0; i < count; i++) {
                pos[i] = at;
                // Each fragment starts at the centre with a random direction, optionally biased by
                // drift, at 0.3 to 0.7 blocks per tick.
                vel[i] = randomDirection().add(drift.scale(0.4D)).normalize().scale(0.3D + RANDOM.nextDouble() * 0.4D);
                spin[i] = randomDirection();
            }
        }

        @Override
        public boolean tick(ClientLevel level) {
            for (int i = 0; i < pos.length; i++) {
                pos[i] = pos[i].add(vel[i]);
                // Each tick the speed drops by 14 percent and 0.012 of downward pull is added, so
                // fragments slow and sag.
                vel[i] = vel[i].scale(0.86D).add(0.0D, -0.012D, 0.0D);
            }
            return ++age >= LIFE;
        }

        @Override
        public void renderGlow(Geo g, float pt) {
            float k = 1.0F - Mth.clamp((age + pt) / (float) LIFE, 0.0F, 1.0F);
            for (int i = 0; i < pos.length; i++) {
                // Extrapolates by velocity × partial tick for smooth motion between ticks.
                Vec3 p = pos[i].add(vel[i].scale(pt));
                // Each fragment's streak keeps its own orientation.
                Vec3 half = spin[i].scale(0.5D);
                g.streak(p.subtract(half), p.add(half), 0.12D, 0.02D, SOUL.alpha(k), CYAN.alpha(0.6F * k));
            }
        }
    }

    /** A dark disc in the ground on the shade pass, a glowing rim on the glow pass. */
    private static final class Hole implements Effect {
        private final Vec3 at;
        private final double radius;
        private final int life;
        private int age;

        private Hole(Vec3 at, double radius, int life) {
            // Raised 0.04 above the given point so the disc sits above the ground surface.
            this.at = at.add(0.0D, 0.04D, 0.0D);
            this.radius = radius;
            this.life = life;
        }

        @Override
        public boolean tick(ClientLevel level) {
            return ++age >= life;
        }

        @Override
        public void renderShade(Geo g, float pt) {
            float t = Mth.clamp((age + pt) / life, 0.0F, 1.0F);
            // Fades in over the first tenth of its life, then fades out.
            float k = t < 0.1F ? t / 0.1F : 1.0F - (t - 0.1F) / 0.9F;
            // The radius grows from 80 to 100 percent over the first fifth of the life.
            g.disc(at, Geo.UP, radius * (0.8D + 0.2D * Math.min(1.0F, t * 5.0F)), SHADOW.alpha(0.85F * k), SHADOW.alpha(0.0F), 24);
        }

        @Override
        public void renderGlow(Geo g, float pt) {
            float t = Mth.clamp((age + pt) / life, 0.0F, 1.0F);
            // The rim sits at 0.85 radii and fades linearly to 0.
            g.softRing(at.add(0.0D, 0.02D, 0.0D), Geo.UP, radius * 0.85D, 0.25D, CYAN.alpha(0.35F * (1.0F - t)), 32);
        }
    }

    /** Glowing cracks (flat bars) that open quickly and then fade. */
    private static final class CrackBurst implements Effect {
        private final List<Vec3[]> segments;
        private final int life;
        private int age;

        private CrackBurst(Vec3 at, double reach, int life, long seed) {
            // Ten crack chains, lifted 0.05 above the ground.
            this.segments = ClientWardenFx.cracks(at.add(0.0D, 0.05D, 0.0D), reach, 10, seed);
            this.life = life;
        }

        @Override
        public boolean tick(ClientLevel level) {
            return ++age >= life;
        }

        @Override
        public void renderGlow(Geo g, float pt) {
            float t = Mth.clamp((age + pt) / life, 0.0F, 1.0F);
            // The cracks open fully over 8 ticks.
            float grow = Mth.clamp((age + pt) / 8.0F, 0.0F, 1.0F);
            ClientWardenFx.drawCracks(g, segments, grow, 0.22D, CYAN.alpha(0.9F * (1.0F - t)));
        }

        @Override
        public void renderShade(Geo g, float pt) {
            // Wider dark cracks on the shade pass.
            float t = Mth.clamp((age + pt) / life, 0.0F, 1.0F);
            float grow = Mth.clamp((age + pt) / 8.0F, 0.0F, 1.0F);
            // Shows the same growing prefix as the glow pass, but 0.55 wide instead of 0.22.
            int shown = Mth.clamp((int) Math.ceil(segments.size() * grow), 0, segments.size());
            for (int i = 0; i < shown; i++) {
                Vec3[] seg = segments.get(i);
                g.flatBar(seg[0], seg[1], Geo.UP, 0.55D, SHADOW.alpha(0.7F * (1.0F - t)));
            }
        }
    }

    /** A heartbeat: a ring spreading from the warden's feet and a flare at the chest. */
    private static final class HeartPulse implements Effect {
        /**
         * Holds only the id and looks the warden up each frame, so the pulse follows it and draws
         * nothing once it is gone.
         */
        private final int wardenId;
        private final int phase;
        private int age;
        private static final int LIFE = 22;

        private HeartPulse(ClientLevel level, AncientGiantWardenEntity warden, int phase) {
            this.wardenId = warden.getId();
            this.phase = phase;
        }

        @Override
        public boolean tick(ClientLevel level) {
            return ++age >= LIFE;
        }

        @Override
        public void renderGlow(Geo g, float pt) {
            ClientLevel level = Minecraft.getInstance().level;
            AncientGiantWardenEntity warden = level == null ? null : warden(level, wardenId);
            if (warden == null) {
                return;
            }
            float t = Mth.clamp((age + pt) / LIFE, 0.0F, 1.0F);
            Vec3 at = warden.getPosition(pt);
            Vec3 feet = new Vec3(at.x, at.y + 0.08D, at.z);
            // The ring reaches 8 + 4 × phase blocks: 16 in phase 2.
            double r = (8.0D + phase * 4.0D) * easeOut(t);
            g.softRing(feet, Geo.UP, r, 0.6D, CYAN.alpha(0.45F * (1.0F - t)), 48);
            g.flare(chest(warden, pt), 3.0D, CYAN.alpha(0.35F * (1.0F - t)));
        }
    }

    /**
     * An expanding dark band with a teal edge, lasting 26 ticks.
     */
    private static final class DarkWave implements Effect {
        private final Vec3 at;
        private final double radius;
        private int age;
        private static final int LIFE = 26;

        private DarkWave(Vec3 at, double radius) {
            this.at = at.add(0.0D, 0.12D, 0.0D);
            this.radius = radius;
        }

        @Override
        public boolean tick(ClientLevel level) {
            return ++age >= LIFE;
        }

        @Override
        public void renderShade(Geo g, float pt) {
            float t = Mth.clamp((age + pt) / (float) LIFE, 0.0F, 1.0F);
            double r = radius * easeOut(t);
            Rgba c = SHADOW.alpha(0.8F * (1.0F - t));
            // The dark band fades in over 4 blocks behind the front and out over 1 block ahead.
            g.ring(at, Geo.UP, Math.max(0.0D, r - 4.0D), r, 64, SHADOW.alpha(0.0F), c);
            g.ring(at, Geo.UP, r, r + 1.0D, 64, c, SHADOW.alpha(0.0F));
        }

        @Override
        public void renderGlow(Geo g, float pt) {
            float t = Mth.clamp((age + pt) / (float) LIFE, 0.0F, 1.0F);
            // The glow ring runs half a block beyond the dark front.
            g.softRing(at, Geo.UP, radius * easeOut(t) + 0.5D, 0.3D, TEAL.alpha(0.5F * (1.0F - t)), 64);
        }
    }

    /** Souls rising from a spot. */
    private static final class SoulRelease implements Effect {
        private final Vec3 at;
        private final int life;
        private int age;

        private SoulRelease(Vec3 at, int life) {
            this.at = at;
            this.life = life;
        }

        @Override
        public boolean tick(ClientLevel level) {
            // Four particles per tick within 6 blocks and 0.5 to 8.5 blocks above the spot, rising
            // 0.06 to 0.12 blocks per tick.
            for (int i = 0; i < 4; i++) {
                double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
                double radius = RANDOM.nextDouble() * 6.0D;
                particle(level, i % 2 == 0 ? ParticleTypes.SOUL : ParticleTypes.SCULK_SOUL,
                        at.x + Math.cos(angle) * radius, at.y + 0.5D + RANDOM.nextDouble() * 8.0D,
                        at.z + Math.sin(angle) * radius, 0.0D, 0.06D + RANDOM.nextDouble() * 0.06D, 0.0D);
            }
            return ++age >= life;
        }
    }

    /** A sculk patch on the ground that grows in, stays, then fades out. */
    private static final class Creep {
        /**
         * Not an Effect; creep patches live in CREEP lists and are ticked and drawn from there.
         */
        private final Vec3 at;
        private final double size;
        private final int life;
        private final double angle;
        private final double angle2;
        private int age;

        private Creep(Vec3 at, double size, int life) {
            // Lifted 0.03 to 0.04 above the ground so overlapping patches do not share one plane.
            this.at = at.add(0.0D, 0.03D + RANDOM.nextDouble() * 0.01D, 0.0D);
            this.size = size;
            this.life = life;
            this.angle = RANDOM.nextDouble() * Math.PI * 2.0D;
            // The second sheet is turned 0.6 to 1.6 rad from the first.
            this.angle2 = angle + 0.6D + RANDOM.nextDouble();
        }

        boolean tick() {
            return ++age >= life;
        }

        /**
         * Eases in over 20 ticks, stays at 1, then falls linearly over the last 60: life 300 at t
         * 270 gives 0.5.
         */
        private float grow(float pt) {
            float t = age + pt;
            if (t < 20.0F) {
                return easeOut(t / 20.0F);
            }
            // Fades out over its last 60 ticks.
            float rot = life - t;
            return rot < 60.0F ? Mth.clamp(rot / 60.0F, 0.0F, 1.0F) : 1.0F;
        }

        void renderShade(Geo g, float pt) {
            float k = grow(pt);
            // The shadow disc is 1.2 times the patch size and scales with growth.
            g.disc(at, Geo.UP, size * 1.2D * k, SHADOW.alpha(0.45F * k), SHADOW.alpha(0.0F), 14);
        }

        void renderSculk(Tex t, float pt) {
            float k = grow(pt);
            // Nearly invisible patches skip the textured draw.
            if (k < 0.05F) {
                return;
            }
            TextureAtlasSprite vein = Tex.sprite(SPRITE_VEIN);
            // Light is sampled half a block above the patch.
            int light = t.light(at.add(0.0D, 0.5D, 0.0D));
            // Two overlapping sheets at different angles.
            t.decal(at, size * k, angle, vein, light, 1.0F);
            // The second sheet sits 0.005 higher and is 70 percent the size.
            t.decal(at.add(0.0D, 0.005D, 0.0D), size * 0.7D * k, angle2, vein, light, 1.0F);
        }

        void renderGlow(Geo g, float pt) {
            float k = grow(pt);
            // Faint pulsing glow.
            float pulse = 0.5F + 0.5F * Mth.sin((age + pt) * 0.15F + (float) angle * 3.0F);
            // Flare size grows with patch size and growth; alpha pulses at a per-patch phase.
            g.flare(at.add(0.0D, 0.06D, 0.0D), 0.25D + 0.20D * size * k, CYAN.alpha(0.35F * k * pulse));
        }
    }

    /** A short-lived scar: a dark disc with glowing cracks that fade out. */
    private static final class WakeScar implements Effect {
        /**
         * A small scar of three crack chains reaching 3.5 blocks, lasting 50 ticks.
         */
        private final Vec3 at;
        private final List<Vec3[]> cracks;
        private int age;
        private static final int LIFE = 50;

        private WakeScar(Vec3 at) {
            this.at = at.add(0.0D, 0.05D, 0.0D);
            this.cracks = ClientWardenFx.cracks(this.at, 3.5D, 3, RANDOM.nextLong());
        }

        @Override
        public boolean tick(ClientLevel level) {
            return ++age >= LIFE;
        }

        @Override
        public void renderShade(Geo g, float pt) {
            float t = Mth.clamp((age + pt) / (float) LIFE, 0.0F, 1.0F);
            g.disc(at, Geo.UP, 2.4D, SHADOW.alpha(0.55F * (1.0F - t)), SHADOW.alpha(0.0F), 16);
        }

        @Override
        public void renderGlow(Geo g, float pt) {
            float t = Mth.clamp((age + pt) / (float) LIFE, 0.0F, 1.0F);
            // Cracks show in full from the start and fade quadratically.
            ClientWardenFx.drawCracks(g, cracks, 1.0F, 0.16D, CYAN.alpha(0.8F * (1.0F - t) * (1.0F - t)));
        }
    }

    /**
     * An expanding slam front with debris and central cracks.
     */
    private static final class SlamWave implements Effect {
        private final Vec3 center;
        private final double max;
        private final double speed;
        private final List<Vec3[]> cracks;
        /**
         * The front starts 9 blocks out rather than at the centre.
         */
        private double radius = 9.0D;
        private int age;

        private SlamWave(ClientLevel level, Vec3 center, double max, double speed) {
            this.center = center.add(0.0D, 0.08D, 0.0D);
            this.max = max;
            this.speed = speed;
            this.cracks = ClientWardenFx.cracks(this.center, 10.0D, 12, RANDOM.nextLong());
        }

        @Override
        public boolean tick(ClientLevel level) {
            // The radius grows by speed each tick, and the effect ends once it passes max + 6.
            radius += speed;
            age++;
            // Debris along the front as it travels.
            int points = (int) (radius * 1.2D);
            BlockState sculk = Blocks.SCULK.defaultBlockState();
            for (int i = 0; i < points; i++) {
                double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
                double x = center.x + Math.cos(angle) * radius;
                double z = center.z + Math.sin(angle) * radius;
                if (i % 2 == 0) {
                    bulk(level, new BlockParticleOption(ParticleTypes.BLOCK, sculk), x, center.y + 0.2D, z, 0.0D, 0.25D, 0.0D);
                } else {
                    bulk(level, ParticleTypes.SCULK_CHARGE_POP, x, center.y + 0.2D, z, 0.0D, 0.05D, 0.0D);
                }
            }
            return radius >= max + 6.0D;
        }

        @Override
        public void renderShade(Geo g, float pt) {
            // A dark band behind the glowing front.
            double r = Math.min(max, radius + speed * pt);
            // The drawn radius stops at max while the tick keeps going until max + 6, so strength
            // holds at 6 / (max - 3) at the end: about 0.22 for max 30.
            float k = (float) Mth.clamp(1.0D - (r - 9.0D) / (max - 9.0D + 6.0D), 0.0D, 1.0D);
            g.ring(center, Geo.UP, Math.max(0.0D, r - 2.4D), r, 64, SHADOW.alpha(0.0F), SHADOW.alpha(0.7F * k));
            g.ring(center, Geo.UP, r, r + 0.6D, 64, SHADOW.alpha(0.7F * k), SHADOW.alpha(0.0F));
        }

        @Override
        public void renderGlow(Geo g, float pt) {
            double r = Math.min(max, radius + speed * pt);
            float k = (float) Mth.clamp(1.0D - (r - 9.0D) / (max - 9.0D + 6.0D), 0.0D, 1.0D);
            // The front and a raised trailing ring.
            g.softRing(center, Geo.UP, r, 0.9D, CYAN.alpha(0.85F * k), 72);
            // The trailing ring sits 0.6 higher and 0.4 inside the front.
            g.softRing(center.add(0.0D, 0.6D, 0.0D), Geo.UP, r - 0.4D, 0.4D, SOUL.alpha(0.4F * k), 72);
            // Cracks at the center fade over 30 ticks.
            float scar = Mth.clamp(age / 30.0F, 0.0F, 1.0F);
            ClientWardenFx.drawCracks(g, cracks, 1.0F, 0.25D, CYAN.alpha(0.7F * (1.0F - scar)));
        }
    }

    /** A telegraphed strike mark that follows its target until locked, then erupts. */
    private static final class MarkFx implements Effect {
        /**
         * id and style are read by graspSeize; pos moves while the mark follows its target.
         */
        final int id;
        final int style;
        Vec3 pos;
        private final int eruptTicks;
        private final double radius;
        private final int followId;
        /** Crack pattern around the origin, moved to the mark when drawn. */
        private final List<Vec3[]> cracks;
        /**
         * Field initializers run before the constructor body, so the seed is set before the cracks
         * below use it.
         */
        private final long seed = RANDOM.nextLong();
        private boolean locked;
        boolean done;
        private int age;

        private MarkFx(int id, Vec3 pos, int windup, int duration, double radius, int kind, int target) {
            this.id = id;
            this.pos = pos;
            // At least one tick, since progress divides by it.
            this.eruptTicks = Math.max(1, duration);
            this.radius = radius;
            this.style = kind;
            this.followId = target;
            // No windup or no target means the mark starts fixed where it was placed.
            this.locked = windup <= 0 || target < 0;
            this.cracks = new ArrayList<>(
                    ClientWardenFx.cracks(Vec3.ZERO, radius * 1.7D, kind == 1 ? 3 : 7, seed));
        }

        /**
         * Fixes the mark at the server's chosen spot and stops following.
         */
        void lock(Vec3 at) {
            pos = at;
            locked = true;
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            // Follow the target on the ground until locked.
            if (!locked && followId >= 0) {
                Entity player = level.getEntity(followId);
                if (player != null) {
                    // The mark sits on ground found from half a block above the target's feet.
                    pos = new Vec3(player.getX(), groundY(level, player.getX(), player.getZ(), player.getY() + 0.5D), player.getZ());
                }
            }
            if (age % 3 == 0) {
                double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
                double r = RANDOM.nextDouble() * radius;
                // Pops rise faster as the eruption nears, from 0.04 to 0.10 blocks per tick.
                bulk(level, ParticleTypes.SCULK_CHARGE_POP, pos.x + Math.cos(angle) * r, pos.y + 0.1D,
                        pos.z + Math.sin(angle) * r, 0.0D, 0.04D + 0.06D * age / eruptTicks, 0.0D);
            }
            // The spread sound plays 6 ticks before eruption; with eruptTicks of 6 or fewer that
            // tick never comes.
            if (style != AncientWardenFx.STYLE_FISSURE && age == eruptTicks - 6) {
                sound(level, pos, SoundEvents.SCULK_BLOCK_SPREAD, 1.5F, 0.5F);
            }
            // Ends when flagged done by an eruption, replacement or seize, or 40 ticks after the
            // planned eruption.
            return done || age > eruptTicks + 40;
        }

        @Override
        public void onRemoved() {
            // Removes only its own entry, so a newer mark with the same id stays.
            MARKS.remove(id, this);
        }

        private float progress(float pt) {
            return Mth.clamp((age + pt) / eruptTicks, 0.0F, 1.0F);
        }

        @Override
        public void renderShade(Geo g, float pt) {
            // A dark disc that grows toward the eruption.
            float p = progress(pt);
            Vec3 at = pos.add(0.0D, 0.05D, 0.0D);
            // The disc grows from 60 to 110 percent of the radius and darkens from 0.3 to 0.8
            // alpha.
            g.disc(at, Geo.UP, radius * (0.6D + 0.5D * p), SHADOW.alpha(0.30F + 0.50F * p), SHADOW.alpha(0.0F), 20);
        }

        @Override
        public void renderGlow(Geo g, float pt) {
            float p = progress(pt);
            float age = this.age + pt;
            Vec3 at = pos.add(0.0D, 0.07D, 0.0D);
            // A ring that pulses faster as the eruption nears.
            float buzz = 0.30F + 1.2F * p;
            // The flicker keeps alpha between 20 and 100 percent and speeds up from 0.3 to 1.5 rad
            // per tick.
            float seal = 0.6F + 0.4F * Mth.sin(age * buzz);
            Rgba core = style == AncientWardenFx.STYLE_GRASP ? SOUL : CYAN;
            g.softRing(at, Geo.UP, radius, 0.22D + 0.15D * p, core.alpha((0.35F + 0.6F * p) * seal), 40);
            // Style 2 adds a shrinking inner ring and a flare at the center.
            if (style == AncientWardenFx.STYLE_GRASP) {
                g.softRing(at, Geo.UP, radius * 0.45D * (1.0D - 0.4D * p), 0.15D, CYAN.alpha(0.8F * p), 28);
                g.flare(at.add(0.0D, 0.1D, 0.0D), 0.6D + 0.8D * p, CYAN.alpha(0.6F * p));
            }
            // Cracks open as the eruption nears.
            List<Vec3[]> shifted = new ArrayList<>(cracks.size());
            for (Vec3[] c : cracks) {
                shifted.add(new Vec3[]{c[0].add(at), c[1].add(at)});
            }
            // The cracks show 20 percent at once and open fully by the eruption tick.
            ClientWardenFx.drawCracks(g, shifted, 0.2F + 0.8F * p, 0.12D + 0.08D * p, CYAN.alpha(0.4F + 0.5F * p));
            // Once locked, a ring closing in on the spot.
            if (locked) {
                // The closing ring starts at radius + 0.3 and shrinks to 0.3.
                g.softRing(at, Geo.UP, radius * (1.0D - p) + 0.3D, 0.12D, WHITE.alpha(0.5F * p), 32);
            }
        }
    }

    /**
     * One tentacle bursting from the ground: it rises with an overshoot, holds, then
     * retracts.
     */
    private static final class Tentacle implements Effect {
        private final Vec3 base;
        private final double height;
        private final double radius;
        private final int hold;
        private final boolean struck;
        private final int style;
        private final float seed;
        private final int segments;
        private int age;

        /**
         * Total life is RISE + hold + RETRACT ticks.
         */
        private static final int RISE = 4;
        private static final int RETRACT = 9;

        private Tentacle(ClientLevel level, Vec3 base, double height, double radius, int hold,
                boolean struck, int style, float seed) {
            // The base is sunk 0.6 blocks so the tentacle rises out of the ground.
            this.base = base.subtract(0.0D, 0.6D, 0.0D);
            this.height = height;
            this.radius = radius;
            this.hold = hold;
            this.struck = struck;
            this.style = style;
            this.seed = seed;
            // Tide and fissure tentacles use 7 segments, others 11.
            this.segments = style == AncientWardenFx.STYLE_TIDE || style == AncientWardenFx.STYLE_FISSURE ? 7 : 11;
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            // Breaking sound when it starts to retract.
            if (age == RISE + hold) {
                sound(level, base, SoundEvents.SCULK_VEIN_BREAK, 1.0F, 0.5F);
            }
            // Sculk pops at the base while retracting.
            if (age > RISE + hold && age % 2 == 0) {
                bulk(level, ParticleTypes.SCULK_CHARGE_POP, base.x + spread(radius), base.y + 0.7D, base.z + spread(radius),
                        0.0D, 0.05D, 0.0D);
            }
            // Finished once fully retracted.
            return age >= RISE + hold + RETRACT;
        }

        /** Current spine length: fast rise with an overshoot, hold, accelerating retract. */
        private double length(float pt) {
            // For height 10: at t 2 the length is 10 × 0.75 × 1.08 = 8.1, peaks at 10.8 at t 4,
            // settles to 10 by t 6, and halfway through the retract is 10 × (1 - 0.25) = 7.5.
            float t = age + pt;
            if (t < RISE) {
                return height * easeOut(t / RISE) * 1.08D;
            }
            if (t < RISE + 2.0F) {
                return height * (1.08D - 0.08D * (t - RISE) / 2.0D);
            }
            if (t < RISE + hold) {
                return height;
            }
            float r = Mth.clamp((t - RISE - hold) / RETRACT, 0.0F, 1.0F);
            return height * (1.0D - r * r);
        }

        private List<Vec3> spine(float pt) {
            // Struck tentacles curl further.
            double lean = struck ? 0.35D : 0.15D;
            // Length is floored at 0.2 so the spine never collapses to a point.
            return tentacleSpine(base, Math.max(0.2D, length(pt)), segments, age + pt, seed, lean);
        }

        @Override
        public void renderShade(Geo g, float pt) {
            // The shadow darkens as the tentacle extends.
            float k = (float) Mth.clamp(length(pt) / height, 0.0D, 1.0D);
            g.disc(base.add(0.0D, 0.66D, 0.0D), Geo.UP, radius * 2.4D, SHADOW.alpha(0.6F * k), SHADOW.alpha(0.0F), 16);
        }

        @Override
        public void renderSculk(Tex t, float pt) {
            List<Vec3> pts = spine(pt);
            double[] radii = tentacleRadii(pts.size(), radius, seed);
            // Light is sampled 1.5 blocks above the sunk base, near ground level.
            int light = t.light(base.add(0.0D, 1.5D, 0.0D));
            // Tide tentacles get five sides, others six, each twisting 0.12 rad per segment.
            t.tube(pts, radii, style == AncientWardenFx.STYLE_TIDE ? 5 : 6,
                    Tex.sprite(SPRITE_SCULK), light, 0.85F, 0.12D);
        }

        @Override
        public void renderGlow(Geo g, float pt) {
            List<Vec3> pts = spine(pt);
            double[] radii = tentacleRadii(pts.size(), radius, seed);
            float k = (float) Mth.clamp(length(pt) / height, 0.0D, 1.0D);
            // Glowing spots along the body.
            tentacleSpots(g, pts, radii, age + pt, seed, k);
            // Ground flare while it erupts.
            if (age < RISE + 3) {
                // The ground flare fades out over the first 7 ticks.
                g.flare(base.add(0.0D, 1.0D, 0.0D), radius * 3.0D, CYAN.alpha(0.7F * (1.0F - age / (float) (RISE + 3))));
            }
        }
    }

    /**
     * A tentacle that seizes a victim: it rises from the seize point to the victim, coils
     * around it and holds until released, its anchor dragged toward the front of the warden.
     * When severed it bursts at the tip; on release it retracts.
     */
    private static final class GraspTentacle implements Effect {
        /**
         * Holds ids only; the warden and victim are looked up each tick and frame.
         */
        private final int wardenId;
        private final int playerId;
        private final Vec3 seize;
        private final float seed = RANDOM.nextFloat() * 100.0F;
        boolean done;
        /**
         * released stops the hold; retract then counts ticks up to RETRACT_TICKS.
         */
        private boolean released;
        private int retract;
        private int age;
        private static final int RETRACT_TICKS = 10;
        // Last drawn ends, kept so the arm can still be drawn once the entities are gone.
        private Vec3 lastTip;
        private Vec3 lastAnchor;

        private GraspTentacle(int wardenId, int playerId, Vec3 seize) {
            this.wardenId = wardenId;
            this.playerId = playerId;
            this.seize = seize;
            this.lastTip = seize.add(0.0D, 2.0D, 0.0D);
            this.lastAnchor = seize;
        }

        void release(ClientLevel level, boolean shattered) {
            // Later calls do nothing, so a second end message or the lost-entity check cannot
            // burst the arm twice.
            if (released) {
                return;
            }
            released = true;
            if (shattered) {
                // Severed: the arm bursts at its tip.
                add(new Shatter(lastTip, Vec3.ZERO, 16));
                sculkDebris(level, lastTip, 20, 0.6D, 0.4D);
            }
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            if (released) {
                retract++;
            }
            // If the warden or the victim is gone, let go.
            if (!released && (warden(level, wardenId) == null || level.getEntity(playerId) == null)) {
                release(level, false);
            }
            // Sculk pops around the anchor while holding.
            if (!released && age % 2 == 0) {
                bulk(level, ParticleTypes.SCULK_CHARGE_POP, lastAnchor.x + spread(1.2D), lastAnchor.y + 0.4D, lastAnchor.z + spread(1.2D),
                        0.0D, 0.06D, 0.0D);
            }
            // Ends when replaced, fully retracted, or after 200 ticks, removing its map entry only
            // if it still points to itself.
            if (done || retract >= RETRACT_TICKS || age > 200) {
                GRASPS.remove(wardenId, this);
                return true;
            }
            return false;
        }

        /** Stays at the seize point while lifting, then is dragged toward a point in front of the warden. */
        private Vec3 anchor(ClientLevel level, AncientGiantWardenEntity warden, float pt) {
            float t = age + pt;
            float liftTicks = 10.0F;
            float dragTicks = 20.0F;
            // Without a warden, or in the first 10 ticks, the anchor stays at the seize point.
            if (warden == null || t <= liftTicks) {
                return seize;
            }
            Vec3 at = warden.getPosition(pt);
            Vec3 dir = forward(warden.yBodyRot);
            // The drag target is 6 blocks ahead along the current body yaw; dragAnchor gets the
            // elapsed fraction of a 20-tick drag.
            Vec3 front = new Vec3(at.x + dir.x * 6.0D, at.y, at.z + dir.z * 6.0D);
            return AncientWardenPose.dragAnchor(seize, front, (t - liftTicks) / dragTicks);
        }

        private List<Vec3> spine(float pt) {
            ClientLevel level = Minecraft.getInstance().level;
            AncientGiantWardenEntity warden = level == null ? null : warden(level, wardenId);
            Entity player = level == null ? null : level.getEntity(playerId);
            Vec3 anchor = level == null ? lastAnchor : anchor(level, warden, pt);
            // While holding, the tip follows the victim's interpolated mid-height; otherwise the
            // last tip is kept.
            Vec3 tip = player != null && !released
                    ? player.getPosition(pt).add(0.0D, player.getBbHeight() * 0.5D, 0.0D) : lastTip;
            // Both render passes call spine each frame, so the cached ends update per frame, not
            // per tick.
            lastAnchor = anchor;
            lastTip = tip;
            // While retracting, the arm shortens back toward its base.
            double k = released ? 1.0D - Mth.clamp((retract + pt) / RETRACT_TICKS, 0.0F, 1.0F) : 1.0D;
            Vec3 base = anchor.subtract(0.0D, 0.6D, 0.0D);
            Vec3 end = base.add(tip.subtract(base).scale(k));
            // Cubic Bezier from base to end, with raised control points so the arm arcs upward.
            double lift = Math.max(3.0D, end.y - base.y + 3.0D);
            Vec3 c1 = base.add(0.0D, lift * 0.7D, 0.0D);
            Vec3 c2 = end.add(0.0D, 2.5D, 0.0D);
            List<Vec3> points = new ArrayList<>();
            float ageNow = age + pt;
            int n = 16;
            for (int i = 0; i <= n; i++) {
                double u = (double) i / n;
                double w = 1.0D - u;
                // Cubic Bezier weights w³, 3w²u, 3wu² and u³ give 17 points from base to end.
                Vec3 p = base.scale(w * w * w).add(c1.scale(3.0D * w * w * u)).add(c2.scale(3.0D * w * u * u)).add(end.scale(u * u * u));
                // Sway that vanishes at both ends.
                double swing = Math.sin(ageNow * 0.5D + u * 9.0D + seed) * 0.25D * u * (1.0D - u) * 4.0D;
                points.add(p.add(swing, 0.0D, Math.cos(ageNow * 0.45D + u * 8.0D + seed) * 0.25D * u * (1.0D - u) * 4.0D));
            }
            return points;
        }

        @Override
        public void renderSculk(Tex t, float pt) {
            List<Vec3> pts = spine(pt);
            double[] radii = new double[pts.size()];
            for (int i = 0; i < radii.length; i++) {
                // The radius runs from 1.7 at the root to about 0.48 at the tip, with a ±10
                // percent wave.
                double u = (double) i / (radii.length - 1);
                // Thick root, thinner tip.
                radii[i] = 1.7D * (1.0D - 0.72D * u) * (1.0D + 0.10D * Math.sin(i * 1.4D + seed));
            }
            int light = t.light(pts.get(0).add(0.0D, 1.5D, 0.0D));
            TextureAtlasSprite sculk = Tex.sprite(SPRITE_SCULK);
            t.tube(pts, radii, 7, sculk, light, 0.8F, 0.10D);
            // While holding, two coils wrap around the tip.
            if (!released) {
                Vec3 tip = pts.get(pts.size() - 1);
                float ageNow = age + pt;
                for (int c = 0; c < 2; c++) {
                    List<Vec3> ring = new ArrayList<>();
                    // Two coils 0.9 blocks apart around the tip, each 0.75 out and rising 0.3 over
                    // its 11 points, turning 0.1 rad per tick.
                    double y0 = tip.y - 0.6D + c * 0.9D;
                    for (int i = 0; i <= 10; i++) {
                        double ang = Math.PI * 2.0D * i / 10.0D + ageNow * 0.10D + c;
                        ring.add(new Vec3(tip.x + Math.cos(ang) * 0.75D, y0 + i * 0.03D, tip.z + Math.sin(ang) * 0.75D));
                    }
                    double[] rr = new double[ring.size()];
                    Arrays.fill(rr, 0.28D);
                    t.tube(ring, rr, 5, sculk, light, 0.8F, 0.0D);
                }
            }
        }

        @Override
        public void renderShade(Geo g, float pt) {
            // A fixed dark disc under the current anchor.
            g.disc(lastAnchor.add(0.0D, 0.06D, 0.0D), Geo.UP, 3.2D, SHADOW.alpha(0.7F), SHADOW.alpha(0.0F), 18);
        }

        @Override
        public void renderGlow(Geo g, float pt) {
            List<Vec3> pts = spine(pt);
            double[] radii = new double[pts.size()];
            for (int i = 0; i < radii.length; i++) {
                // Same taper as the sculk tube without the wave, so the spot offsets match it only
                // roughly.
                radii[i] = 1.7D * (1.0D - 0.72D * i / (radii.length - 1));
            }
            // Spots fade out while retracting.
            float visibility = released ? 1.0F - Mth.clamp((retract + pt) / RETRACT_TICKS, 0.0F, 1.0F) : 1.0F;
            tentacleSpots(g, pts, radii, age + pt, seed, visibility);
            // Ring at the anchor.
            g.softRing(lastAnchor.add(0.0D, 0.08D, 0.0D), Geo.UP, 2.6D, 0.3D, CYAN.alpha(0.6F * visibility), 28);
        }
    }

    /** The ground breaking up before an emerge: debris, tremor, a dark disc and a pulsing ring with cracks. */
    private static final class EmergeMark implements Effect {
        /**
         * The ground breaks up over ticks ticks before an emerge.
         */
        private final Vec3 at;
        private final int ticks;
        private final double radius;
        private final List<Vec3[]> cracks;
        private int age;

        private EmergeMark(ClientLevel level, Vec3 at, int ticks, double radius) {
            this.at = at.add(0.0D, 0.06D, 0.0D);
            this.ticks = ticks;
            this.radius = radius;
            this.cracks = ClientWardenFx.cracks(this.at, radius * 1.6D, 9, RANDOM.nextLong());
            // The warning sound plays once when the mark is created.
            sound(level, at, SoundEvents.WARDEN_NEARBY_CLOSEST, 2.0F, 0.5F);
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            BlockState ground = level.getBlockState(BlockPos.containing(at.x, at.y - 0.5D, at.z));
            for (int i = 0; i < 6; i++) {
                double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
                double r = RANDOM.nextDouble() * radius;
                double x = at.x + Math.cos(angle) * r;
                double z = at.z + Math.sin(angle) * r;
                if (!ground.isAir() && i % 2 == 0) {
                    bulk(level, new BlockParticleOption(ParticleTypes.BLOCK, ground), x, at.y + 0.1D, z, 0.0D, 0.25D, 0.0D);
                } else {
                    bulk(level, ParticleTypes.SCULK_CHARGE_POP, x, at.y + 0.1D, z, 0.0D, 0.08D, 0.0D);
                }
            }
            // Shake builds from 0.25 to 0.85 and reaches radius + 14 blocks.
            shakeNear(at, radius + 14.0D, 0.25F + 0.6F * age / ticks);
            // Lasts two ticks past the countdown.
            return age >= ticks + 2;
        }

        @Override
        public void renderShade(Geo g, float pt) {
            float p = Mth.clamp((age + pt) / ticks, 0.0F, 1.0F);
            // The disc grows from 70 to 100 percent and darkens from 0.5 to 0.9 alpha.
            g.disc(at, Geo.UP, radius * (0.7D + 0.3D * p), SHADOW.alpha(0.5F + 0.4F * p), SHADOW.alpha(0.0F), 28);
        }

        @Override
        public void renderGlow(Geo g, float pt) {
            float p = Mth.clamp((age + pt) / ticks, 0.0F, 1.0F);
            float age = this.age + pt;
            // The pulse rate climbs from 0.8 to 2.8 rad per tick.
            float pulse = 0.6F + 0.4F * Mth.sin(age * (0.8F + 2.0F * p));
            // The ring pulses faster and the cracks open as the emerge approaches.
            g.softRing(at, Geo.UP, radius, 0.35D, CYAN.alpha((0.5F + 0.5F * p) * pulse), 48);
            // The cracks open from nothing and widen with progress.
            drawCracks(g, cracks, p, 0.18D + 0.12D * p, CYAN.alpha(0.5F + 0.5F * p));
            g.flare(at.add(0.0D, 0.3D, 0.0D), radius * 0.6D * p, CYAN.alpha(0.4F * p));
        }
    }

    /** Charge-up of the sonic attack: soul motes drawn into the mouth and rings marching toward it. */
    private static final class SonicCharge implements Effect {
        /**
         * Ends early if its warden is gone.
         */
        private final int wardenId;
        private final int ticks;
        private int age;

        private SonicCharge(int wardenId, int ticks) {
            this.wardenId = wardenId;
            this.ticks = ticks;
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            AncientGiantWardenEntity warden = warden(level, wardenId);
            if (warden == null) {
                return true;
            }
            if (age % 2 == 0) {
                // Motes start 5 blocks around the mouth, moving at 0.75 blocks per tick toward it.
                Vec3 mouth = mouth(warden, 1.0F);
                Vec3 offset = randomDirection().scale(5.0D);
                Vec3 start = mouth.add(offset);
                Vec3 velocity = offset.scale(-0.15D);
                particle(level, ParticleTypes.SCULK_SOUL, start.x, start.y, start.z, velocity.x, velocity.y, velocity.z);
            }
            // Lasts two ticks past the charge.
            return age >= ticks + 2;
        }

        @Override
        public void renderGlow(Geo g, float pt) {
            ClientLevel level = Minecraft.getInstance().level;
            AncientGiantWardenEntity warden = level == null ? null : warden(level, wardenId);
            if (warden == null) {
                return;
            }
            float progress = Mth.clamp((age + pt) / ticks, 0.0F, 1.0F);
            Vec3 mouth = mouth(warden, pt);
            Vec3 look = forward(Mth.rotLerp(pt, warden.yBodyRotO, warden.yBodyRot));
            // Rings marching in toward the mouth.
            for (int i = 0; i < 4; i++) {
                // Each ring takes 6 ticks to reach the mouth, four staggered by a quarter cycle:
                // the radius shrinks from 5.4 to 0.4 and the centre moves from 4.5 to 1.5 blocks
                // ahead.
                float travel = ((age + pt) / 6.0F + i * 0.25F) % 1.0F;
                double r = 5.0D * (1.0D - travel) + 0.4D;
                Vec3 c = mouth.add(look.scale(1.5D + 3.0D * (1.0D - travel)));
                g.softRing(c, look, r, 0.25D, CYAN.alpha(0.7F * travel * (0.4F + 0.6F * progress)), 32);
            }
            g.flare(mouth.add(look.scale(1.2D)), 1.0D + 2.2D * progress, SOUL.alpha(0.5F + 0.5F * progress));
            // A chest flare grows with the charge.
            g.flare(chest(warden, pt), 2.5D * progress, CYAN.alpha(0.6F * progress));
        }
    }

    /** The sonic beam: a fading streak from origin to target with rings along it. */
    private static final class SonicBeam implements Effect {
        /**
         * A 14-tick beam whose width grows with power.
         */
        private final Vec3 from;
        private final Vec3 to;
        private final float power;
        private int age;
        private static final int LIFE = 14;

        private SonicBeam(Vec3 from, Vec3 to, float power) {
            this.from = from;
            this.to = to;
            this.power = power;
        }

        @Override
        public boolean tick(ClientLevel level) {
            return ++age >= LIFE;
        }

        @Override
        public void renderGlow(Geo g, float pt) {
            float t = Mth.clamp((age + pt) / (float) LIFE, 0.0F, 1.0F);
            float fade = (1.0F - t) * (1.0F - t);
            Vec3 axis = to.subtract(from);
            double length = axis.length();
            // Beams shorter than half a block are not drawn.
            if (length < 0.5D) {
                return;
            }
            Vec3 dir = axis.scale(1.0D / length);
            // Width tapers from the origin and narrows to 40 percent over the life.
            double thickness = 0.9D + 0.25D * power;
            g.streak(from, to, thickness * (1.0F - 0.6F * t), thickness * 0.6D * (1.0F - 0.6F * t),
                    SOUL.alpha(0.9F * fade), CYAN.alpha(0.6F * fade));
            // Rings along the beam, widening as it fades.
            for (double d = 2.0D; d < length; d += 2.2D) {
                Vec3 c = from.add(dir.scale(d));
                double r = (1.2D + 0.25D * power) * (1.0D + 1.6D * t) * (0.8D + 0.2D * Math.sin(d * 0.7D));
                g.softRing(c, dir, r, 0.18D, CYAN.alpha(0.7F * fade), 20);
            }
        }
    }

    /**
     * A sculk-sensor-like sentinel growing out of the ground: it glows while it stands and
     * shrieks and flashes when alerted.
     */
    private static final class SentinelFx implements Effect {
        final int id;
        private final Vec3 at;
        private final int life;
        private int age;
        private int alertTicks;
        /**
         * -1 means not alerted; it counts up from 0 once alert runs.
         */
        private int alertAge = -1;
        boolean dead;
        // Fading: shrinks away over 12 ticks instead of being removed at once.
        boolean fading;
        /**
         * fade counts ticks since fading began.
         */
        private int fade;
        private final float seed = RANDOM.nextFloat() * 10.0F;

        private SentinelFx(int id, Vec3 at, int life) {
            this.id = id;
            this.at = at;
            this.life = life;
        }

        /**
         * Restarts the countdown on every alert; the two shriek particles are spawned with delays
         * 0 and 5.
         */
        void alert(ClientLevel level, int ticks) {
            this.alertTicks = ticks;
            this.alertAge = 0;
            particle(level, new ShriekParticleOption(0), at.x, at.y + 1.6D, at.z, 0.0D, 0.0D, 0.0D);
            particle(level, new ShriekParticleOption(5), at.x, at.y + 1.6D, at.z, 0.0D, 0.0D, 0.0D);
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            if (alertAge >= 0) {
                alertAge++;
            }
            if (fading) {
                fade++;
            }
            if (age % 10 == 0) {
                bulk(level, ParticleTypes.SCULK_CHARGE_POP, at.x + spread(0.6D), at.y + 1.0D, at.z + spread(0.6D),
                        0.0D, 0.03D, 0.0D);
            }
            // Ends when killed, 12 ticks into a fade, or 60 ticks after its life.
            return dead || fade >= 12 || age > life + 60;
        }

        @Override
        public void onRemoved() {
            // Removes only its own entry, so a newer sentinel with the same id stays.
            SENTINELS.remove(id, this);
        }

        /**
         * Grows in over 8 ticks and, while fading, shrinks to nothing over 12.
         */
        private float scale(float pt) {
            float rise = easeOut(Mth.clamp((age + pt) / 8.0F, 0.0F, 1.0F));
            return fading ? rise * (1.0F - Mth.clamp((fade + pt) / 12.0F, 0.0F, 1.0F)) : rise;
        }

        @Override
        public void renderShade(Geo g, float pt) {
            float rise = scale(pt);
            g.disc(at.add(0.0D, 0.04D, 0.0D), Geo.UP, 1.6D * rise, SHADOW.alpha(0.6F * rise), SHADOW.alpha(0.0F), 16);
        }

        @Override
        public void renderSculk(Tex t, float pt) {
            float scale = scale(pt);
            if (scale < 0.05F) {
                return;
            }
            int light = t.light(at.add(0.0D, 0.6D, 0.0D));
            // Body: a box with sculk sensor textures.
            double s = 0.75D * scale;
            double h = 0.6D * scale;
            TextureAtlasSprite top = Tex.sprite(SPRITE_SENSOR_TOP);
            TextureAtlasSprite side = Tex.sprite(SPRITE_SENSOR_SIDE);
            Vec3 b = at;
            Vec3 a0 = b.add(-s, 0.0D, -s), a1 = b.add(s, 0.0D, -s), a2 = b.add(s, 0.0D, s), a3 = b.add(-s, 0.0D, s);
            Vec3 t0 = a0.add(0.0D, h, 0.0D), t1 = a1.add(0.0D, h, 0.0D), t2 = a2.add(0.0D, h, 0.0D), t3 = a3.add(0.0D, h, 0.0D);
            t.quad(t0, t1, t2, t3, top, 0, 0, 1, 1, light, 1.0F);
            // The sides use only the lower half of the side texture and are shaded 0.8.
            t.quad(a0, a1, t1, t0, side, 0, 0.5F, 1, 1, light, 0.8F);
            t.quad(a1, a2, t2, t1, side, 0, 0.5F, 1, 1, light, 0.8F);
            t.quad(a2, a3, t3, t2, side, 0, 0.5F, 1, 1, light, 0.8F);
            t.quad(a3, a0, t0, t3, side, 0, 0.5F, 1, 1, light, 0.8F);
            // Two crossed tendril quads on top, swaying, taller while alerted.
            TextureAtlasSprite tendril = Tex.sprite(SPRITE_TENDRIL);
            float time = age + pt;
            double sway = 0.15D * Math.sin(time * 0.2D + seed);
            double tall = 1.4D * scale * (alertAge >= 0 ? 1.15D : 1.0D);
            double off = 0.7D * scale;
            for (int i = 0; i < 2; i++) {
                double ang = Math.PI / 4.0D + i * Math.PI * 0.5D;
                Vec3 dir = new Vec3(Math.cos(ang) * off, 0.0D, Math.sin(ang) * off);
                Vec3 base = at.add(0.0D, h, 0.0D);
                Vec3 lo = base.subtract(dir);
                Vec3 hi = base.add(dir);
                Vec3 offset = new Vec3(sway, tall, sway * 0.7D);
                // Packed full block and sky light make the tendrils bright regardless of world
                // light.
                t.quad(lo.add(offset), hi.add(offset), hi, lo, tendril, 0, 0, 1, 1, 15 << 20 | 15 << 4, 1.0F);
            }
        }

        @Override
        public void renderGlow(Geo g, float pt) {
            float scale = scale(pt);
            float time = age + pt;
            // Core flare, flashing while alerted.
            boolean alerting = alertAge >= 0;
            // While alerted the core flashes between full and 0.4 about every 1.4 ticks; otherwise
            // it breathes slowly.
            float pulse = alerting ? (Mth.sin(time * 2.2F) > 0.0F ? 1.0F : 0.4F)
                    : 0.55F + 0.45F * Mth.sin(time * 0.15F + seed);
            Vec3 flame = at.add(0.0D, 0.9D * scale, 0.0D);
            g.flare(flame, (alerting ? 2.2D : 1.2D) * scale, CYAN.alpha((alerting ? 0.9F : 0.55F) * pulse * scale));
            // Ground ring.
            g.softRing(at.add(0.0D, 0.06D, 0.0D), Geo.UP, 4.5D, alerting ? 0.30D : 0.12D,
                    TEAL.alpha((alerting ? 0.8F : 0.32F) * scale * pulse), 40);
            // Alert countdown: a ring closing in.
            if (alerting && alertTicks > 0) {
                // The countdown ring closes from 5.3 blocks to 0.3 over the alert ticks.
                float p = Mth.clamp((alertAge + pt) / alertTicks, 0.0F, 1.0F);
                g.softRing(at.add(0.0D, 0.08D, 0.0D), Geo.UP, 5.0D * (1.0F - p) + 0.3D, 0.2D,
                        SOUL.alpha(0.8F * p), 32);
            }
        }
    }

    /** Soul strand from a victim to the warden's chest while it drains. */
    private static final class SoulStream {
        final int wardenId;
        private final int playerId;
        /**
         * Ticks left; soulDrain extends it and tick counts it down.
         */
        int life;
        private int age;
        private final float seed = RANDOM.nextFloat() * 10.0F;

        private SoulStream(int wardenId, int playerId) {
            this.wardenId = wardenId;
            this.playerId = playerId;
        }

        boolean tick(ClientLevel level) {
            age++;
            AncientGiantWardenEntity warden = warden(level, wardenId);
            Entity player = level.getEntity(playerId);
            // Ends when the warden or victim is missing or life runs out.
            if (warden == null || player == null || --life <= 0) {
                return true;
            }
            if (age % 2 == 0) {
                // Motes drawn from the victim toward the chest.
                Vec3 from = player.position().add(0.0D, player.getBbHeight() * 0.6D, 0.0D);
                Vec3 to = chest(warden);
                // Motes leave from 60 percent of the victim's height at 0.9 blocks per tick toward
                // the chest.
                Vec3 v = to.subtract(from).normalize().scale(0.9D);
                particle(level, ParticleTypes.SCULK_SOUL, from.x, from.y, from.z, v.x, v.y, v.z);
            }
            return false;
        }

        /** Two braided ribbons of light from the victim to the chest. */
        void renderGlow(ClientLevel level, Geo g, float pt) {
            AncientGiantWardenEntity warden = warden(level, wardenId);
            Entity player = level.getEntity(playerId);
            if (warden == null || player == null) {
                return;
            }
            Vec3 from = player.getPosition(pt).add(0.0D, player.getBbHeight() * 0.6D, 0.0D);
            Vec3 to = chest(warden, pt);
            Vec3 axis = to.subtract(from);
            double length = axis.length();
            // Closer than a block, nothing is drawn.
            if (length < 1.0D) {
                return;
            }
            // Basis perpendicular to the victim-to-chest axis for the braid's offsets.
            Vec3[] basis = Geo.basis(axis);
            float time = age + pt;
            // Fades out over its last 4 ticks of life.
            float strength = Mth.clamp(life / 4.0F, 0.0F, 1.0F);
            for (int ribbon = 0; ribbon < 2; ribbon++) {
                List<Vec3> pts = new ArrayList<>();
                // One segment per 1.5 blocks, at least 8.
                int segments = Math.max(8, (int) (length / 1.5D));
                for (int i = 0; i <= segments; i++) {
                    double u = (double) i / segments;
                    // The braid radius is 0 at both ends and 0.9 in the middle.
                    double radius = 0.9D * Math.sin(u * Math.PI);
                    // The second ribbon is offset by π to the opposite side; the braid turns 10
                    // rad along its length and drifts 0.5 rad per tick.
                    double twist = u * 10.0D - time * 0.5D + ribbon * Math.PI + seed;
                    Vec3 offset = basis[0].scale(Math.cos(twist) * radius).add(basis[1].scale(Math.sin(twist) * radius));
                    pts.add(from.add(axis.scale(u)).add(offset));
                }
                g.ribbon(pts, 0.35D, (ribbon == 0 ? SOUL : CYAN).alpha(0.75F * strength), false);
            }
            g.flare(from, 0.9D, SOUL.alpha(0.6F * strength));
        }
    }

    /**
     * Tide telegraph: a ring of segments that brightens over {@code ticks}, then erupts
     * into a tentacle at every segment that is not a gap.
     */
    private static final class TideRing implements Effect {
        /**
         * A ring of segments that erupts into tide tentacles.
         */
        private final Vec3 center;
        private final double radius;
        private final int ticks;
        private final int seed;
        private final int segments;
        private int age;
        private boolean erupted;

        private TideRing(ClientLevel level, Vec3 center, double radius, int ticks, int seed, int segments) {
            this.center = center.add(0.0D, 0.06D, 0.0D);
            this.radius = radius;
            this.ticks = ticks;
            this.seed = seed;
            // At least three segments.
            this.segments = Math.max(3, segments);
            // The charge sound plays once when the ring is created.
            sound(level, center, SoundEvents.SCULK_BLOCK_CHARGE, 3.0F, 0.5F);
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            // erupted guards against a repeat, so tentacles spawn once at the countdown's end.
            if (age == ticks && !erupted) {
                erupted = true;
                // One tentacle at the middle of every segment that is not a gap.
                for (int i = 0; i < segments; i++) {
                    // tideGap picks the skipped segments from seed, count and index; the same call
                    // is used when drawing, so lit segments and tentacles line up.
                    if (AncientWardenPose.tideGap(seed, segments, i)) {
                        continue;
                    }
                    // Each tentacle rises from its segment's middle angle, on ground searched from
                    // 2 blocks above the ring.
                    double a = Math.PI * 2.0D * (i + 0.5D) / segments;
                    double x = center.x + Math.cos(a) * radius;
                    double z = center.z + Math.sin(a) * radius;
                    Vec3 fang = new Vec3(x, groundY(level, x, z, center.y + 2.0D), z);
                    // Tentacles are 8 to 13 tall with radius 1.1 to 1.4 and a 14-tick hold, each
                    // its own effect outliving the ring.
                    add(new Tentacle(level, fang, 8.0D + RANDOM.nextDouble() * 5.0D, 1.1D + RANDOM.nextDouble() * 0.3D,
                            14, false, AncientWardenFx.STYLE_TIDE, RANDOM.nextFloat() * 100.0F));
                    // Debris at every third segment index.
                    if (i % 3 == 0) {
                        sculkDebris(level, fang, 4, 0.6D, 0.4D);
                    }
                }
                // Two fang sounds at opposite sides of the ring.
                sound(level, center.add(radius, 0.0D, 0.0D), SoundEvents.EVOKER_FANGS_ATTACK, 3.0F, 0.45F);
                sound(level, center.add(-radius, 0.0D, 0.0D), SoundEvents.EVOKER_FANGS_ATTACK, 3.0F, 0.5F);
                shakeNear(center, radius + 20.0D, 0.7F);
            }
            // Ends four ticks after the eruption.
            return age >= ticks + 4;
        }

        @Override
        public void renderShade(Geo g, float pt) {
            // The ring's band darkens as the eruption nears.
            float p = Mth.clamp((age + pt) / ticks, 0.0F, 1.0F);
            // A 3.6-block band of uniform darkness, with at least 32 segments or two per ring
            // segment.
            g.ring(center, Geo.UP, radius - 1.8D, radius + 1.8D, Math.max(32, segments * 2),
                    SHADOW.alpha(0.5F * p), SHADOW.alpha(0.5F * p));
        }

        @Override
        public void renderGlow(Geo g, float pt) {
            float p = Mth.clamp((age + pt) / ticks, 0.0F, 1.0F);
            // Lit segments, skipping the gaps, brightening and pulsing faster as the eruption nears.
            float pulse = 0.6F + 0.4F * Mth.sin((age + pt) * (0.6F + 1.5F * p));
            // Shared colour for this frame, brightening from 0.35 to 0.95 with progress times the
            // pulse.
            Rgba lit = CYAN.alpha((0.35F + 0.6F * p) * pulse);
            for (int i = 0; i < segments; i++) {
                if (AncientWardenPose.tideGap(seed, segments, i)) {
                    continue;
                }
                double a0 = Math.PI * 2.0D * i / segments;
                double a1 = Math.PI * 2.0D * (i + 1) / segments;
                Vec3 p0 = center.add(Math.cos(a0) * radius, 0.0D, Math.sin(a0) * radius);
                Vec3 p1 = center.add(Math.cos(a1) * radius, 0.0D, Math.sin(a1) * radius);
                // Each lit segment is a straight chord widening from 0.4 to 1.0 as the eruption
                // nears.
                g.flatBar(p0, p1, Geo.UP, 0.4D + 0.6D * p, lit);
                // Radial bar at the segment's midpoint.
                Vec3 mid = p0.add(p1).scale(0.5D);
                Vec3 out = mid.subtract(center).normalize();
                // The radial bar is 2.4 blocks long, centred on the chord's midpoint.
                g.flatBar(mid.subtract(out.scale(1.2D)), mid.add(out.scale(1.2D)), Geo.UP, 0.12D + 0.10D * p, lit);
            }
        }
    }
}
