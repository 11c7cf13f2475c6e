/*
 * Turns each incoming effect payload into client-only particles, sounds, translucent geometry and
 * screen feedback. handle reads the payload kind and either queues a one-shot Effect into ADDED or
 * updates a per-entity tracker in KNOCKBACK, TRAILS or GATES. The client tick merges the queue
 * into EFFECTS, advances and culls effects and trackers, refreshes the list of nearby divine
 * dropped items and decays the shared flash and shake values. At the AFTER_PARTICLES render stage
 * all effects, trackers and item beams write into one DivineFxGeo over the rays render type, which
 * is flushed once at the end. The GUI and camera-angle hooks turn flash and shake into a coloured
 * overlay and a camera wobble, and all this static state is wiped whenever the client has no
 * level.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.enchantment.DivineEnchantmentHelper;
import com.welnorex.divinity.enchantment.DivineKnockbackEvents;
import com.welnorex.divinity.enchantment.DivineSweepingEdgeEvents;
import com.welnorex.divinity.network.DivineEnchantFxPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.RenderShape;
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
 * Client-side presentation of divine enchant events. Each payload kind spawns a
 * self-ticking effect that layers 3D geometry ({@link DivineFxGeo}) through the
 * translucent ray pass plus vanilla particles and sounds.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientDivineEnchantFx {
    /**
     * Only static members are used, so the private constructor keeps the holder from being
     * instantiated.
     */
    private ClientDivineEnchantFx() {
    }

    // ---- Divine palette ------------------------------------------------------------------
    private static final DivineFxGeo.Rgba WHITE = new DivineFxGeo.Rgba(1.00f, 1.00f, 1.00f, 1f);
    private static final DivineFxGeo.Rgba HALO = new DivineFxGeo.Rgba(1.00f, 0.96f, 0.80f, 1f);
    private static final DivineFxGeo.Rgba GOLD = new DivineFxGeo.Rgba(1.00f, 0.80f, 0.32f, 1f);
    private static final DivineFxGeo.Rgba AMBER = new DivineFxGeo.Rgba(1.00f, 0.58f, 0.14f, 1f);
    private static final DivineFxGeo.Rgba FIRE_CORE = new DivineFxGeo.Rgba(1.00f, 0.88f, 0.45f, 1f);
    private static final DivineFxGeo.Rgba FIRE = new DivineFxGeo.Rgba(1.00f, 0.45f, 0.08f, 1f);
    private static final DivineFxGeo.Rgba EMBER = new DivineFxGeo.Rgba(0.85f, 0.16f, 0.03f, 1f);
    private static final DivineFxGeo.Rgba KINETIC = new DivineFxGeo.Rgba(0.80f, 0.92f, 1.00f, 1f);
    private static final DivineFxGeo.Rgba VENOM = new DivineFxGeo.Rgba(0.55f, 1.00f, 0.30f, 1f);

    /**
     * Vanilla dust options: an RGB vector with components in 0..1 and a size scale, so 1.6 draws
     * noticeably larger motes than the 1.0 gold dust.
     */
    private static final DustParticleOptions GOLD_DUST = new DustParticleOptions(new Vector3f(1.0f, 0.8f, 0.3f), 1.0f);
    private static final DustParticleOptions BIG_GOLD_DUST = new DustParticleOptions(new Vector3f(1.0f, 0.86f, 0.42f), 1.6f);
    private static final DustParticleOptions VENOM_DUST = new DustParticleOptions(new Vector3f(0.45f, 0.95f, 0.25f), 1.1f);
    /**
     * Dust that shifts from the first RGB vector to the second over its lifetime; FireAbsorb uses
     * it for flame that is drawn in and turns gold.
     */
    private static final DustColorTransitionOptions FIRE_TO_GOLD =
            new DustColorTransitionOptions(new Vector3f(1.0f, 0.35f, 0.05f), new Vector3f(1.0f, 0.88f, 0.45f), 1.2f);

    /**
     * Number of past positions each ArrowTrail keeps; at one sample per tick the ribbon spans
     * about the last ten ticks of flight plus the live head.
     */
    private static final int TRAIL_POINTS = 10;
    /**
     * Cap on tracked arrows; once it is reached, new arrows get no trail until older trails are
     * removed.
     */
    private static final int MAX_TRAILS = 256;
    /**
     * Distance in blocks by which the camera entity's bounding box is grown on every side when
     * tickDivineItems searches for divine items.
     */
    private static final double ITEM_BEAM_RANGE = 48.0;
    /**
     * Cap on live plus queued one-shot effects, enforced in add; trackers are not counted against
     * it.
     */
    private static final int MAX_EFFECTS = 400;
    /**
     * Cap on simultaneous flame waves, on punch waves and on ripples per knockback field;
     * channeling shocks are allowed twice this many.
     */
    private static final int MAX_WAVES = 24;

    /**
     * Live one-shot effects, ticked in onClientTick and drawn in onRenderLevel.
     */
    private static final List<Effect> EFFECTS = new ArrayList<>();
    /**
     * Staging list that add writes to. Effects reach EFFECTS only at the merge steps in
     * onClientTick, so adding never alters EFFECTS while it is being iterated.
     */
    private static final List<Effect> ADDED = new ArrayList<>();
    /**
     * Trackers keyed by network entity id: the knockback field or charge per bearer, the trail per
     * arrow and the tsunami gate per shooter. Each tracker's tick returns true when it should be
     * dropped from its map.
     */
    private static final Map<Integer, KnockbackState> KNOCKBACK = new HashMap<>();
    private static final Map<Integer, ArrowTrail> TRAILS = new HashMap<>();
    private static final Map<Integer, TsunamiGate> GATES = new HashMap<>();
    /**
     * Ids of dropped divine items near the camera, rebuilt every fifth game tick and capped at 32.
     */
    private static final List<Integer> DIVINE_ITEMS = new ArrayList<>();
    /**
     * Shared random source for particle scatter and for seeding per-effect generators such as
     * crack layouts and lightning paths.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    // Screen flash and camera shake, driven by the effects.
    private static float flash;
    /**
     * RGB part of the overlay colour; onRenderGui ORs the computed alpha into the top byte, so the
     * value must stay within 24 bits.
     */
    private static int flashColor = 0xFFF2C8;
    /**
     * Decaying shake target, raised by addShake and reduced every unpaused tick.
     */
    private static float shake;
    /**
     * Copy of shake taken before each tick's decay and read by onCameraAngles, so a hit's full
     * strength is shown for one tick before it fades.
     */
    private static float shakeNow;

    // ---- Packet entry --------------------------------------------------------------------

    public static void handle(final DivineEnchantFxPayload payload) {
        // Without a client level there is nowhere to spawn particles or look up entities, so the
        // payload is dropped.
        final ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // The payload fields are generic and each kind reads them its own way: a and b are
        // positions or directions, f1 and f2 carry radii, levels or flags and are cast to int
        // where a count or level is expected, and id and other are entity ids or packed bits.
        final Vec3 a = payload.a();
        final Vec3 b = payload.b();
        final float f1 = payload.f1();
        final float f2 = payload.f2();
        final int id = payload.id();
        final int other = payload.other();
        switch (payload.kind()) {
            // Knockback state packs the mode in f1, the enchantment level in f2 and the game tick
            // when charging began in b.x; mode 0 closes the field.
            case DivineEnchantFxPayload.KIND_KNOCKBACK_STATE ->
                    knockbackState(id, (int) f1, (int) f2, (long) b.x);
            case DivineEnchantFxPayload.KIND_KNOCKBACK_RIPPLE -> {
                // A ripple is drawn only on a field that is already tracked; for an unknown bearer
                // it is ignored.
                final KnockbackState state = KNOCKBACK.get(id);
                if (state != null) {
                    state.ripple(level, a);
                }
            }
            case DivineEnchantFxPayload.KIND_KNOCKBACK_DEFLECT -> deflect(level, id, a);
            case DivineEnchantFxPayload.KIND_KNOCKBACK_BLAST -> add(new KnockbackBlast(level, a, f1, f2));
            case DivineEnchantFxPayload.KIND_SWEEP -> add(new Sweep(level, id, a, b, f1, f2, other));
            case DivineEnchantFxPayload.KIND_SWEEP_HIT -> add(new SweepHit(level, a, b, (int) f1));
            case DivineEnchantFxPayload.KIND_HEAT_WAVE -> add(new HeatWave(level, a, b, f1, f2));
            case DivineEnchantFxPayload.KIND_FIRE_BURST -> add(new FireBurst(level, a, f1));
            case DivineEnchantFxPayload.KIND_FLAME_WAVE -> {
                // The cap counts live and still-queued waves, so a burst of identical payloads
                // within one tick also stops at MAX_WAVES.
                if (count(FlameWave.class) < MAX_WAVES) {
                    add(new FlameWave(level, a, f1, (int) f2));
                }
            }
            case DivineEnchantFxPayload.KIND_PUNCH_WAVE -> {
                if (count(PunchWave.class) < MAX_WAVES) {
                    add(new PunchWave(level, a, f1, (int) f2));
                }
            }
            // The trail is keyed by the arrow id in id, with the shooter id in other and the flags
            // and power level in f1 and f2.
            case DivineEnchantFxPayload.KIND_ARROW_TRAIL -> arrowTrail(level, id, other, (int) f1, (int) f2);
            case DivineEnchantFxPayload.KIND_PIERCE -> add(new Pierce(level, a, b, (int) f1));
            case DivineEnchantFxPayload.KIND_PROTECT_NEGATE -> add(new ProtectNegate(level, id, b));
            case DivineEnchantFxPayload.KIND_FIRE_ABSORB -> add(new FireAbsorb(level, id, f1));
            case DivineEnchantFxPayload.KIND_DIVINE_LANDING -> add(new DivineLanding(level, a, f1));
            case DivineEnchantFxPayload.KIND_SMITE -> add(new Smite(level, a, f1, (int) f2));
            case DivineEnchantFxPayload.KIND_BANE -> add(new Bane(level, a, f1));
            // f2 carries a boolean for loot dropped from a block, read as true above 0.5.
            case DivineEnchantFxPayload.KIND_LOOT_BURST -> add(new LootBurst(level, a, (int) f1, f2 > 0.5f));
            case DivineEnchantFxPayload.KIND_CHANNELING_BOLT -> add(new ChannelingBolt(level, id, a, b, (int) f1, f2, other));
            // The arc receives b as its start and a as its end, the reverse of the payload field
            // order.
            case DivineEnchantFxPayload.KIND_CHANNELING_ARC -> add(new ChannelingArc(level, b, a, (int) f1));
            case DivineEnchantFxPayload.KIND_CHANNELING_SHOCK -> {
                // Shocks use twice the wave cap, so up to 48 can be live or queued at once.
                if (count(ChannelingShock.class) < MAX_WAVES * 2) {
                    add(new ChannelingShock(level, id, a, (int) f1, f2));
                }
            }
            // Unknown kinds fall through here and are ignored.
            default -> {
            }
        }
    }

    /**
     * Once live plus queued effects reach 400 the new effect is dropped without notice; 398 live
     * and 2 queued means the next one is discarded.
     */
    private static void add(final Effect effect) {
        if (EFFECTS.size() + ADDED.size() < MAX_EFFECTS) {
            ADDED.add(effect);
        }
    }

    /**
     * Counts by runtime class with a linear scan over both lists, which handle uses for its
     * per-kind caps.
     */
    private static int count(final Class<? extends Effect> type) {
        int n = 0;
        for (final Effect effect : EFFECTS) {
            if (type.isInstance(effect)) {
                n++;
            }
        }
        for (final Effect effect : ADDED) {
            if (type.isInstance(effect)) {
                n++;
            }
        }
        return n;
    }

    // ---- Client tick: simulation + trackers ----------------------------------------------

    @SubscribeEvent
    public static void onClientTick(final ClientTickEvent.Post event) {
        // Leaving the world drops every tracker and effect and resets flash and shake, so stale
        // entity ids cannot resolve against the next level.
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientLevel level = minecraft.level;
        if (level == null) {
            EFFECTS.clear();
            ADDED.clear();
            KNOCKBACK.clear();
            TRAILS.clear();
            GATES.clear();
            DIVINE_ITEMS.clear();
            flash = 0.0f;
            shake = 0.0f;
            shakeNow = 0.0f;
            return;
        }
        // Effects, ripples and decays freeze with the simulation.
        if (minecraft.isPaused()) {
            return;
        }

        // Queued effects join first, so an effect created since the last tick is advanced to age 1
        // before its first frame; tick returns true once age reaches life and the iterator removes
        // the effect.
        EFFECTS.addAll(ADDED);
        ADDED.clear();
        final Iterator<Effect> iterator = EFFECTS.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().tick(level)) {
                iterator.remove();
            }
        }
        // Second merge picks up anything queued while the loop above ran, so it is live for
        // rendering this frame.
        EFFECTS.addAll(ADDED);
        ADDED.clear();

        // Each tracker tick returns true when it is finished, and removeIf drops it from its map
        // in the same pass.
        KNOCKBACK.values().removeIf(state -> state.tick(level));
        TRAILS.values().removeIf(trail -> trail.tick(level));
        GATES.values().removeIf(gate -> gate.tick(level));

        tickDivineItems(level, minecraft);

        // The flash keeps 80% per tick and snaps to zero below 0.004; a 0.35 flash is 0.28 after
        // one tick and reaches zero after about 21 ticks.
        flash *= 0.80f;
        if (flash < 0.004f) {
            flash = 0.0f;
        }
        // shakeNow records the value before decay; shake then keeps 84% per tick, so 0.5 becomes
        // 0.42, and is zeroed below 0.003.
        shakeNow = shake;
        shake *= 0.84f;
        if (shake < 0.003f) {
            shake = 0.0f;
        }
    }

    // ---- Screen presentation -------------------------------------------------------------

    @SubscribeEvent
    public static void onRenderGui(final RenderGuiEvent.Pre event) {
        // Overlay strength is the clamped flash scaled by the player's screen-effect setting; at
        // 0.003 or below nothing is drawn, so a zero setting disables the flash.
        final float w = Mth.clamp(flash, 0.0f, 1.0f)
                * Minecraft.getInstance().options.screenEffectScale().get().floatValue();
        if (w > 0.003f) {
            final GuiGraphics graphics = event.getGuiGraphics();
            // The fill colour is ARGB: alpha w × 170 goes into the top byte, so a full flash peaks
            // at 170 of 255, and a flash of 0.35 at full setting gives alpha 59.
            graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(),
                    ((int) (w * 170.0f) << 24) | flashColor);
        }
    }

    /**
     * Adds a decaying wobble to the camera angles each frame, based on the snapshot taken in the
     * last tick.
     */
    @SubscribeEvent
    public static void onCameraAngles(final ViewportEvent.ComputeCameraAngles event) {
        // A fading ember of the last hit lingers past the next tick's decay.
        final Minecraft minecraft = Minecraft.getInstance();
        // Strength is capped at 1.4 and scaled by the damage-tilt setting, so players who turn
        // hurt tilt off also get no shake.
        final float s = Math.min(1.4f, shakeNow)
                * minecraft.options.damageTiltStrength().get().floatValue();
        if (s <= 0.002f || minecraft.level == null) {
            return;
        }
        // Irrational-ratio sines never visibly repeat.
        final double time = minecraft.level.getGameTime() + event.getPartialTick();
        // Amplitude is in degrees before the per-axis factors: s = 0.5 gives 1.3, so pitch swings
        // up to 0.715, yaw 0.455 and roll 0.52 degrees.
        final float amplitude = 2.6f * s;
        event.setPitch(event.getPitch()
                + (float) Math.sin(time * 5.3) * amplitude * 0.55f);
        event.setYaw(event.getYaw()
                + (float) Math.sin(time * 3.7 + 1.1) * amplitude * 0.35f);
        event.setRoll(event.getRoll()
                + (float) Math.sin(time * 6.7 + 0.3) * amplitude * 0.4f);
    }

    // ---- Rendering -----------------------------------------------------------------------

    @SubscribeEvent
    public static void onRenderLevel(final RenderLevelStageEvent event) {
        // The event is posted for several stages; only AFTER_PARTICLES draws, so the geometry is
        // written once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        // Skips buffer lookups entirely when no effect, tracker or item beam exists.
        if (EFFECTS.isEmpty() && KNOCKBACK.isEmpty() && TRAILS.isEmpty()
                && GATES.isEmpty() && DIVINE_ITEMS.isEmpty()) {
            return;
        }
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientLevel level = minecraft.level;
        if (level == null) {
            return;
        }
        // Camera position and its left and up vectors are handed to DivineFxGeo together with the
        // ray buffer, shared by every draw this frame.
        final Camera cam = minecraft.gameRenderer.getMainCamera();
        final Vec3 camera = cam.getPosition();
        final float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        final Vector3f leftF = cam.getLeftVector();
        final Vector3f upF = cam.getUpVector();
        final Vec3 left = new Vec3(leftF.x(), leftF.y(), leftF.z());
        final Vec3 up = new Vec3(upF.x(), upF.y(), upF.z());

        final MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        final DivineFxGeo glow = new DivineFxGeo(
                buffers.getBuffer(DivinityRenderTypes.rays()), camera, left, up);
        // Continuous time in ticks including the partial tick, used as the phase for pulsing,
        // spinning and drifting so motion stays smooth between ticks.
        final double time = level.getGameTime() + partialTick;

        // Ids can outlive their entities until the next five-tick rescan, so a missing or non-item
        // entity is skipped by the instanceof test.
        for (final Integer id : DIVINE_ITEMS) {
            final Entity entity = level.getEntity(id);
            if (entity instanceof ItemEntity item) {
                renderItemBeam(glow, item, partialTick, time);
            }
        }
        // Drawing order is item beams, knockback fields, arrow trails, tsunami gates and then
        // one-shot effects, all into the same buffer that is flushed once below.
        for (final KnockbackState state : KNOCKBACK.values()) {
            state.render(level, glow, partialTick, time);
        }
        for (final ArrowTrail trail : TRAILS.values()) {
            trail.render(level, glow, partialTick);
        }
        for (final TsunamiGate gate : GATES.values()) {
            gate.render(level, glow, partialTick, time);
        }
        for (final Effect effect : EFFECTS) {
            effect.render(glow, partialTick);
        }
        // Flush the ray geometry drawn this frame.
        buffers.endBatch(DivinityRenderTypes.rays());
    }

    // ---- Shared helpers ------------------------------------------------------------------

    /** Smooth overshoot-free pops: 0→1 ease-out cubic. */
    private static double ease(final double t) {
        // Cubic ease-out on a clamped input: t = 0.5 gives 1 − 0.5³ = 0.875, and any t of 1 or
        // more gives 1, so callers divide age by a duration without clamping it themselves.
        final double u = 1.0 - Mth.clamp(t, 0.0, 1.0);
        return 1.0 - u * u * u;
    }

    /** Slight overshoot then settle — gives key-frame pops some bounce. */
    private static double easeBack(final double t) {
        // Back-ease with overshoot constant 1.9: t = 0 gives 0, t = 1 gives 1, and t = 0.8 gives
        // about 1.053, so sizes briefly pass their target before settling.
        final double x = Mth.clamp(t, 0.0, 1.0) - 1.0;
        final double c = 1.9;
        return 1.0 + (c + 1.0) * x * x * x + c * x * x;
    }

    private static float fadeOut(final float age, final float start, final float length) {
        // Holds at 1 up to start, then falls linearly to 0 over length ticks; with start 4 and
        // length 14, age 11 gives 0.5 and age 18 or later gives 0.
        if (age <= start) {
            return 1.0f;
        }
        return Mth.clamp(1.0f - (age - start) / length, 0.0f, 1.0f);
    }

    private static double spread(final double amount) {
        // Uniform value in [-amount, amount) from the shared random source.
        return (RANDOM.nextDouble() - 0.5) * 2.0 * amount;
    }

    private static Vec3 center(final Entity entity, final float partialTick) {
        // Interpolated position raised by half the bounding-box height, the middle of the entity
        // for this frame.
        return entity.getPosition(partialTick).add(0.0, entity.getBbHeight() * 0.5, 0.0);
    }

    /** Surface Y of the ground under {@code from}, scanning down a few blocks. */
    private static double groundY(final ClientLevel level, final Vec3 from) {
        // Scans at most seven blocks down from the block containing from and returns the top of
        // the first collision shape plus 0.02; from y 64.5 over a full block at 63 that gives 63 +
        // 1 + 0.02 = 64.02, and a bottom slab at 63 gives 63.52. With no hit in seven blocks it
        // returns one block below from.
        final BlockPos.MutableBlockPos pos = BlockPos.containing(from).mutable();
        for (int i = 0; i < 7; i++) {
            final BlockState state = level.getBlockState(pos);
            if (!state.isAir() && !state.getCollisionShape(level, pos).isEmpty()) {
                final double top = state.getCollisionShape(level, pos)
                        .max(Direction.Axis.Y);
                return pos.getY() + top + 0.02;
            }
            pos.move(0, -1, 0);
        }
        return from.y - 1.0;
    }

    private static BlockState groundState(final ClientLevel level, final Vec3 at) {
        // Same downward scan, but any non-air block that renders qualifies, including blocks
        // without collision; null means nothing within seven blocks, and callers then use no block
        // texture.
        final BlockPos.MutableBlockPos pos = BlockPos.containing(at).mutable();
        for (int i = 0; i < 7; i++) {
            final BlockState state = level.getBlockState(pos);
            if (!state.isAir() && state.getRenderShape() != RenderShape.INVISIBLE) {
                return state;
            }
            pos.move(0, -1, 0);
        }
        return null;
    }

    private static void particle(final ClientLevel level, final ParticleOptions options,
                                 final double x, final double y, final double z,
                                 final double vx, final double vy, final double vz) {
        level.addParticle(options, x, y, z, vx, vy, vz);
    }

    private static void dustRing(final ClientLevel level, final Vec3 center, final double radius,
                                 final int count, final double speed) {
        // Finds the floor from half a block above the point and samples the block 0.1 below that
        // floor, so the dust uses the texture of the surface being struck.
        final double floor = groundY(level, center.add(0.0, 0.5, 0.0));
        final BlockState ground = groundState(level, new Vec3(center.x, floor - 0.1, center.z));
        for (int i = 0; i < count; i++) {
            final double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            // Each particle starts between 25% and 100% of the ring radius and moves outward along
            // its own angle at the given speed.
            final double r = radius * (0.25 + RANDOM.nextDouble() * 0.75);
            final double x = center.x + Math.cos(angle) * r;
            final double z = center.z + Math.sin(angle) * r;
            final double vx = Math.cos(angle) * speed;
            final double vz = Math.sin(angle) * speed;
            // With a ground block, two thirds of the particles are block fragments thrown upward;
            // otherwise, and for the remaining third, slower poof particles are used.
            if (ground != null && RANDOM.nextInt(3) != 0) {
                particle(level, new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        x, floor + 0.1, z, vx, 0.15 + RANDOM.nextDouble() * 0.2, vz);
            } else {
                particle(level, ParticleTypes.POOF, x, floor + 0.15, z,
                        vx * 0.6, 0.04, vz * 0.6);
            }
        }
    }

    // Screen-presentation hooks.

    private static void addShake(final Vec3 at, final double range, final float amount) {
        // Shake falls off linearly with distance from the camera entity and is combined by max,
        // not sum; range 10, distance 4 and amount 0.5 give 0.5 × 0.6 = 0.3.
        final Entity viewer = Minecraft.getInstance().getCameraEntity();
        if (viewer == null) {
            return;
        }
        final double distance = viewer.position().distanceTo(at);
        if (distance > range) {
            return;
        }
        final float k = (float) (1.0 - distance / range);
        shake = Math.max(shake, amount * k);
    }

    private static void addFlash(final Vec3 at, final double range, final float amount,
                                 final int color) {
        // Uses the same linear falloff as addShake; only a flash brighter than the current one
        // replaces it, and only then does its colour take over.
        final Entity viewer = Minecraft.getInstance().getCameraEntity();
        if (viewer == null) {
            return;
        }
        final double distance = viewer.position().distanceTo(at);
        if (distance > range) {
            return;
        }
        final float value = amount * (float) (1.0 - distance / range);
        if (value > flash) {
            flash = value;
            flashColor = color;
        }
    }

    private static void sound(final ClientLevel level, final Vec3 at, final SoundEvent sound,
                              final float volume, final float pitch) {
        // Played locally at the point in the PLAYERS category, with the distance delay turned off.
        level.playLocalSound(at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch, false);
    }

    private static boolean isLocalFirstPerson(final Entity entity) {
        // True only for the entity the camera follows while the view is first person; effects use
        // it to move geometry out of the player's face.
        final Minecraft minecraft = Minecraft.getInstance();
        return entity == minecraft.getCameraEntity() && minecraft.options.getCameraType().isFirstPerson();
    }

    // ---- Golden beams on dropped divine items --------------------------------------------

    private static void tickDivineItems(final ClientLevel level, final Minecraft minecraft) {
        // Without a camera entity there is no search centre, so the list is emptied.
        final Entity viewer = minecraft.getCameraEntity();
        if (viewer == null) {
            DIVINE_ITEMS.clear();
            return;
        }
        // The entity search runs on every fifth game tick and keeps live items that are divine or
        // carry the golden-glint tag, stopping at 32 ids; between rescans the stored ids are
        // reused.
        if (level.getGameTime() % 5 == 0) {
            DIVINE_ITEMS.clear();
            for (final ItemEntity item : level.getEntitiesOfClass(ItemEntity.class,
                    viewer.getBoundingBox().inflate(ITEM_BEAM_RANGE),
                    entity -> entity.isAlive() && (DivineEnchantmentHelper.isDivine(entity.getItem())
                            || entity.getItem().is(DivineGlint.GOLDEN_GLINT)))) {
                DIVINE_ITEMS.add(item.getId());
                if (DIVINE_ITEMS.size() >= 32) {
                    break;
                }
            }
        }
        // Each tracked item that still resolves has a one-in-three chance per tick to emit one
        // rising mote, and a third of those are end-rod particles.
        for (final Integer id : DIVINE_ITEMS) {
            final Entity entity = level.getEntity(id);
            if (entity instanceof ItemEntity item && RANDOM.nextInt(3) == 0) {
                // A few motes drift upwards around every lying divine item.
                final double angle = RANDOM.nextDouble() * Math.PI * 2.0;
                final double r = 0.25 + RANDOM.nextDouble() * 0.35;
                particle(level, RANDOM.nextInt(3) == 0 ? ParticleTypes.END_ROD : GOLD_DUST,
                        item.getX() + Math.cos(angle) * r,
                        item.getY() + 0.15 + RANDOM.nextDouble() * 0.4,
                        item.getZ() + Math.sin(angle) * r,
                        0.0, 0.025 + RANDOM.nextDouble() * 0.03, 0.0);
            }
        }
    }

    /**
     * Pulse ranges 0.5..1.0 and beam height 3.9..5.1 blocks; the entity id in the phase keeps
     * neighbouring items from pulsing in step.
     */
    private static void renderItemBeam(final DivineFxGeo g, final ItemEntity item,
                                       final float partialTick, final double time) {
        final Vec3 base = item.getPosition(partialTick).add(0.0, 0.2, 0.0);
        final float pulse = 0.75f + 0.25f * (float) Math.sin(time * 0.12 + item.getId());
        final double height = 4.5 + 0.6 * Math.sin(time * 0.05 + item.getId() * 0.7);
        // Feathered in/out so the pillar has no hard caps; a wide gold column
        // around a brighter narrow core.
        g.beam(base, height, 0.32, GOLD.alpha(0.20f * pulse), GOLD.alpha(0.0f));
        g.beam(base, height * 0.8, 0.09, HALO.alpha(0.55f * pulse), HALO.alpha(0.0f));
        // The ground ring sits 0.05 above the item position, with a radius oscillating between
        // 0.36 and 0.48, under a soft flare at the base.
        g.softRing(base.add(0.0, -0.15, 0.0), DivineFxGeo.UP, 0.42 + 0.06 * Math.sin(time * 0.2),
                0.12, GOLD.alpha(0.35f * pulse), 24);
        g.flare(base.add(0.0, 0.05, 0.0), 0.55, HALO.alpha(0.22f * pulse));
    }

    // ====================================================================================
    // Knockback field
    // ====================================================================================

    private static void knockbackState(final int id, final int mode, final int level,
                                       final long chargeStart) {
        // Mode 0 only starts the close countdown of an existing state; nothing is created for it.
        KnockbackState state = KNOCKBACK.get(id);
        if (mode == 0) {
            if (state != null) {
                state.close();
            }
            return;
        }
        // A fresh state replaces the old one when none exists, the old one is already closing, or
        // the mode switches between field and charge, so age and the grow-in restart; otherwise
        // the state is updated in place.
        if (state == null || state.closing > 0 || state.mode != mode) {
            state = new KnockbackState(id);
            KNOCKBACK.put(id, state);
        }
        state.mode = mode;
        // Level is kept at least 1 because it feeds the radius and force lookups; chargeStart is
        // the game tick from which charge is measured.
        state.level = Math.max(1, level);
        state.chargeStart = chargeStart;
    }

    private static void deflect(final ClientLevel level, final int ownerId, final Vec3 at) {
        // A deflection ripples the owner's field if one is tracked, and in every case leaves a
        // six-tick halo spark and eight electric sparks at the point.
        final KnockbackState state = KNOCKBACK.get(ownerId);
        if (state != null) {
            state.ripple(level, at);
        }
        add(new Spark(level, at, HALO, 0.9, 6));
        for (int i = 0; i < 8; i++) {
            particle(level, ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z,
                    spread(0.25), spread(0.25), spread(0.25));
        }
    }

    /** Per-entity field presentation: grows in, ripples, and charge build-up. */
    private static final class KnockbackState {
        /**
         * Bearer's network id, looked up on every tick and every frame.
         */
        final int id;
        /**
         * Mode 1 draws the passive field sphere and mode 2 the charging vortex; other values draw
         * nothing.
         */
        int mode;
        int level;
        long chargeStart;
        /**
         * Ticks since creation, which drive the grow-in and the ready burst.
         */
        int age;
        /**
         * Counts down from 7 once the field is closed; zero means the field is open.
         */
        int closing;
        /**
         * Consecutive ticks in which the entity could not be found.
         */
        int missing;
        final List<Ripple> ripples = new ArrayList<>();
        /**
         * Last known centre, set on the first tick that finds the entity; while it is null, ripple
         * requests are ignored because no direction can be computed.
         */
        Vec3 lastCenter;
        /**
         * Latches once full charge has been announced, and readyAge records the age at that moment
         * for renderCharge's expanding ring.
         */
        boolean ready;
        int readyAge;

        KnockbackState(final int id) {
            this.id = id;
        }

        void close() {
            // A second close while already closing does not restart the countdown.
            if (closing <= 0) {
                closing = 7;
            }
        }

        double fieldRadius() {
            return DivineKnockbackEvents.fieldRadius(level);
        }

        double blastRadius() {
            return DivineKnockbackEvents.blastRadius(level);
        }

        float chargeIntensity(final double chargeTicks) {
            // Maps the current blast force onto 0..1 between the zero-charge force and 10, applies
            // a squared ease-out and lifts the floor to 0.12; x = 0.5 gives 1 − 0.25 = 0.75 and an
            // intensity of 0.12 + 0.66 = 0.78. When the zero-charge force already reaches 10, full
            // intensity is returned.
            final double start = DivineKnockbackEvents.blastForce(level, 0L);
            final double span = 10.0 - start;
            if (span <= 0.001) {
                return 1.0f;
            }
            final double x = Mth.clamp(
                    (DivineKnockbackEvents.blastForce(level, (long) chargeTicks) - start) / span,
                    0.0, 1.0);
            return (float) (0.12 + 0.88 * (1.0 - (1.0 - x) * (1.0 - x)));
        }

        /** Starts a ripple on the field surface facing {@code at}. */
        void ripple(final ClientLevel level, final Vec3 at) {
            if (lastCenter == null) {
                return;
            }
            // The normal points from the field centre toward the hit point; up to MAX_WAVES
            // ripples are kept and further ones are dropped.
            final Vec3 normal = at.subtract(lastCenter);
            if (normal.lengthSqr() < 1.0e-6) {
                return; // at the centre — no meaningful direction
            }
            if (ripples.size() < MAX_WAVES) {
                ripples.add(new Ripple(normal.normalize()));
            }
        }

        boolean tick(final ClientLevel level) {
            // Age advances even while the entity is missing, while ripples are aged only when the
            // entity is present.
            this.age++;
            final Entity entity = level.getEntity(this.id);
            // A missing or dead entity keeps its state for up to 40 ticks in case it returns, but
            // a closing state still finishes its countdown in that time.
            if (entity == null || !entity.isAlive()) {
                this.missing++;
                return this.missing > 40 || (this.closing > 0 && --this.closing <= 0);
            }
            this.missing = 0;
            this.lastCenter = center(entity, 1.0f);
            // Ripples gain one age per tick and are removed on reaching 13, giving renderField a
            // 12-tick span for t from 0 to 1.
            this.ripples.removeIf(ripple -> ++ripple.age > 12);
            // Once closing, no particles are emitted; the state only counts down to removal.
            if (this.closing > 0) {
                return --this.closing <= 0;
            }
            if (this.mode == 1) {
                // Slow motes on the field boundary — the field is alive.
                final double r = fieldRadius();
                if (RANDOM.nextInt(2) == 0) {
                    // Random direction squashed vertically and then projected onto the field
                    // radius; near-zero vectors are skipped so nothing is normalized from zero.
                    Vec3 n = new Vec3(spread(1.0), spread(0.6), spread(1.0));
                    if (n.lengthSqr() > 1.0e-4) {
                        n = n.normalize();
                        final Vec3 p = lastCenter.add(n.scale(r));
                        particle(level, ParticleTypes.END_ROD, p.x, p.y, p.z, 0.0, 0.01, 0.0);
                    }
                }
            } else if (this.mode == 2) {
                // Charge is the ticks since chargeStart, clamped at zero if the start lies ahead
                // of the current tick.
                final double charge = Math.max(0L, level.getGameTime() - this.chargeStart);
                final float intensity = chargeIntensity(charge);
                // Announce full charge once.
                if (!this.ready && intensity >= 0.995f) {
                    this.ready = true;
                    this.readyAge = this.age;
                    sound(level, this.lastCenter, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.0f, 1.2f);
                    sound(level, this.lastCenter, SoundEvents.BEACON_POWER_SELECT, 0.6f, 1.8f);
                    for (int i = 0; i < 24; i++) {
                        final double angle = i * Math.PI * 2.0 / 24.0;
                        particle(level, ParticleTypes.END_ROD, this.lastCenter.x, this.lastCenter.y,
                                this.lastCenter.z, Math.cos(angle) * 0.25, spread(0.05),
                                Math.sin(angle) * 0.25);
                    }
                }
                // Inward motes — the force converging on its source.
                final double r = blastRadius() * 0.7;
                // Motes start on a ring at 70% of the blast radius and move 7.5% of their offset
                // per tick toward the centre; count is 1 at the lowest intensity and 4 at full.
                final int count = 1 + (int) (intensity * 3.0f);
                for (int i = 0; i < count; i++) {
                    final double angle = RANDOM.nextDouble() * Math.PI * 2.0;
                    final Vec3 p = this.lastCenter.add(Math.cos(angle) * r, spread(0.8), Math.sin(angle) * r);
                    final Vec3 v = this.lastCenter.subtract(p).scale(0.075);
                    particle(level, RANDOM.nextBoolean() ? ParticleTypes.END_ROD : ParticleTypes.ENCHANT,
                            p.x, p.y, p.z, v.x, v.y, v.z);
                }
            }
            return false;
        }

        void render(final ClientLevel level, final DivineFxGeo g, final float partialTick,
                    final double time) {
            // Rendering needs the live entity; a state kept while the entity is missing draws
            // nothing.
            final Entity entity = level.getEntity(this.id);
            if (entity == null) {
                return;
            }
            final Vec3 c = center(entity, partialTick);
            // close stays at 1 while open and falls from 1 to 0 across the seven closing ticks,
            // interpolated by the partial tick.
            final float close = this.closing > 0 ? Mth.clamp((this.closing - partialTick) / 7.0f, 0.0f, 1.0f) : 1.0f;

            if (this.mode == 1) {
                renderField(g, entity, c, partialTick, time, close);
            } else if (this.mode == 2) {
                renderCharge(level, g, entity, c, partialTick, time, close);
            }
        }

        private void renderField(final DivineFxGeo g, final Entity entity, final Vec3 c,
                                 final float partialTick, final double time, final float close) {
            // Radius grows over six ticks with the overshooting ease and, while closing, shrinks
            // toward 60% of the field radius as close reaches zero.
            final double r = fieldRadius() * easeBack((age + partialTick) / 6.0) * (0.6 + 0.4 * close);
            if (r < 0.05) {
                return;
            }
            // Dimmed when the camera is inside the field.
            final boolean inside = g.camera.distanceTo(c) < r;
            final float k = close * (inside ? 0.55f : 1.0f);
            // Slow breathing keeps the veil alive.
            final float breathe = 0.85f + 0.15f * (float) Math.sin(time * 0.18);

            g.fieldSphere(c, r, GOLD.alpha(0.035f * k), HALO.alpha(0.55f * k * breathe), 12, 24,
                    time * 0.015);

            // Three tilted banding rings, each drifting at its own rate, so the
            // bands never line up into a visible grid.
            for (int band = 0; band < 3; band++) {
                // Band tilts are 0.45, 1.0 and 1.55 radians from vertical, and the bands spin at
                // 0.02, 0.033 and 0.046 radians per tick with fixed phase offsets.
                final double tilt = 0.45 + band * 0.55;
                final double spin = time * (0.02 + band * 0.013) + band * 2.1;
                final Vec3 normal = new Vec3(Math.sin(tilt) * Math.cos(spin), Math.cos(tilt),
                        Math.sin(tilt) * Math.sin(spin));
                g.softRing(c, normal, r * 0.998, 0.07, GOLD.alpha(0.32f * k), 48);
            }

            // A few slowly drifting stars imply depth without painting the whole sphere.
            for (int i = 0; i < 10; i++) {
                // The ten stars are spread over the sphere by stepping the fractional part of i
                // times a constant for the cosine of the polar angle and a fixed angular step for
                // the azimuth, which avoids clustering; the time term slowly turns the whole set.
                final double phi = Math.acos(1.0 - 2.0 * ((i * 0.6180339) % 1.0));
                final double theta = i * 2.39996 + time * 0.01;
                final Vec3 n = new Vec3(Math.sin(phi) * Math.cos(theta), Math.cos(phi),
                        Math.sin(phi) * Math.sin(theta));
                // Stars flare briefly then rest — sparse constellation instead
                // of continuous confetti.
                final float twinkle = (float) Math.pow(
                        Math.max(0.0, Math.sin(time * 0.21 + i * 1.7)), 6.0);
                if (twinkle > 0.02f) {
                    g.star(c.add(n.scale(r)), 0.35 + 0.1 * twinkle, 0.04, time * 0.05,
                            HALO.alpha(0.80f * twinkle * k));
                }
            }

            // Where the field meets the ground: a bright banded footprint.
            final double floor = entity.getPosition(partialTick).y;
            final double h = c.y - floor;
            if (h < r) {
                final double groundR = Math.sqrt(r * r - h * h);
                g.softRing(new Vec3(c.x, floor + 0.03, c.z), DivineFxGeo.UP, groundR, 0.25,
                        GOLD.alpha(0.45f * k), 48);
            }

            // Ripples across the surface: a ring spreading out from the hit
            // point over the sphere, with a flare at the hit point.
            for (final Ripple ripple : this.ripples) {
                // Each ripple sweeps from 0.08 to 0.63 radians off its normal over 12 ticks; a
                // centre at r·cos along the normal with radius r·sin keeps the ring on the sphere
                // surface.
                final float t = (ripple.age + partialTick) / 12.0f;
                final double angular = 0.08 + 0.55 * ease(t);
                final Vec3 ringCenter = c.add(ripple.normal.scale(r * Math.cos(angular)));
                final double ringRadius = r * Math.sin(angular);
                final float a = (1.0f - t) * k;
                g.softRing(ringCenter, ripple.normal, ringRadius, 0.12 + 0.1 * t, HALO.alpha(0.85f * a), 24);
                g.flare(c.add(ripple.normal.scale(r)), 0.5 * (1.0f - t), WHITE.alpha(0.6f * a));
            }
        }

        private void renderCharge(final ClientLevel level, final DivineFxGeo g, final Entity entity,
                                  final Vec3 c, final float partialTick, final double time,
                                  final float close) {
            // Charge here includes the partial tick so the vortex brightens smoothly between
            // ticks, and the intensity is further scaled by the close fade.
            final double charge = Math.max(0.0, level.getGameTime() + partialTick - this.chargeStart);
            final float intensity = chargeIntensity(charge) * close;
            final double R = blastRadius() * 0.7;
            final double floor = entity.getPosition(partialTick).y + 0.03;

            // Spiral vortex: segmented swirls that spin toward the bearer, with
            // a bright intensity-proportional pulse racing along each helix.
            final int streams = 5;
            // Five streams of 18 segments each, with phases spaced evenly around the bearer and
            // rotating with time.
            final int points = 18;
            for (int s = 0; s < streams; s++) {
                Vec3 previous = null;
                final double base = s * Math.PI * 2.0 / streams + time * 0.07;
                for (int i = 0; i <= points; i++) {
                    final double u = (double) i / points; // 0 at ground → 1 at bearer
                    // Radius shrinks from R + 0.15 at the ground to 0.15 at the bearer over 1.3
                    // turns, while height rises linearly with an extra arch of up to 0.6 blocks
                    // midway.
                    final double radius = R * (1.0 - u) + 0.15;
                    final double angle = base + u * Math.PI * 2.6;
                    final double y = floor + 0.2 + (c.y - floor - 0.2) * u
                            + Math.sin(u * Math.PI) * 0.6;
                    final Vec3 p = new Vec3(c.x + Math.cos(angle) * radius, y,
                            c.z + Math.sin(angle) * radius);
                    if (previous != null) {
                        // Heat travels up the helix with time.
                        final double wave = Math.max(0.0, Math.sin((u - time * 0.09) * Math.PI * 4.0));
                        // Alpha is multiplied by u, so each helix is nearly invisible at the
                        // ground and brightens toward the bearer.
                        final float a = intensity * (0.15f + 0.75f * (float) (wave * wave)) * (float) u;
                        g.streak(previous, p, 0.07 * (1.2 - u * 0.6), 0.07 * (1.2 - u * 0.6),
                                GOLD.alpha(a), HALO.alpha(a));
                    }
                    previous = p;
                }
            }

            // Two ground rings contracting toward the bearer in anti-phase.
            for (int i = 0; i < 2; i++) {
                // Each ring loops every 18 ticks, shrinking from R + 0.2 to 0.2 and brightening as
                // it goes, with the second ring half a cycle behind.
                final double cycle = (time / 18.0 + i * 0.5) % 1.0;
                final double r = R * (1.0 - cycle) + 0.2;
                g.softRing(new Vec3(c.x, floor, c.z), DivineFxGeo.UP, r, 0.22,
                        GOLD.alpha(0.6f * intensity * (float) cycle), 48);
            }

            // Once ready: an expanding white ring at the bearer and a steady
            // pulsing ring on the ground.
            if (this.ready) {
                final float since = this.age - this.readyAge + partialTick;
                // The white burst lasts ten ticks after readyAge; the ground ring below keeps
                // pulsing for as long as the state stays ready.
                final float burst = Mth.clamp(1.0f - since / 10.0f, 0.0f, 1.0f);
                if (burst > 0.0f) {
                    g.softRing(c, DivineFxGeo.UP, 0.5 + R * 0.9 * ease(since / 10.0), 0.35,
                            WHITE.alpha(0.8f * burst * close), 48);
                }
                final float pulse = 0.55f + 0.45f * (float) Math.sin(time * 0.5);
                g.softRing(new Vec3(c.x, floor, c.z), DivineFxGeo.UP,
                        1.1 + 0.15 * Math.sin(time * 0.5), 0.18, WHITE.alpha(0.75f * pulse * close), 40);
            }

            // Glowing core at the bearer.
            final double coreRadius = 0.25 + 0.85 * intensity + 0.08 * Math.sin(time * 0.6);
            // In first person the core is pushed out along the view so it stays in sight.
            final Vec3 core = isLocalFirstPerson(entity)
                    ? c.add(entity.getViewVector(partialTick).scale(0.9)) : c;
            g.flare(core, coreRadius * 2.2, GOLD.alpha(0.35f * intensity));
            g.flare(core, coreRadius, HALO.alpha(0.8f * intensity));
            g.star(core, coreRadius * 2.6, 0.05, time * 0.04, WHITE.alpha(0.7f * intensity));
        }
    }

    /** A surface ripple direction; expands and fades as it sweeps the sphere. */
    private static final class Ripple {
        /**
         * Unit direction from field centre to the hit point, fixed at creation.
         */
        final Vec3 normal;
        /**
         * Ticks since creation, advanced by KnockbackState.tick.
         */
        int age;

        Ripple(final Vec3 normal) {
            this.normal = normal;
        }
    }

    // ====================================================================================
    // Arrow trails
    // ====================================================================================

    private static void arrowTrail(final ClientLevel level, final int arrowId, final int shooterId,
                                   final int flags, final int powerLevel) {
        // Only the first payload for an arrow creates its trail, so later flags for the same arrow
        // are ignored; at 256 trails new arrows go untracked.
        if (TRAILS.size() < MAX_TRAILS && !TRAILS.containsKey(arrowId)) {
            TRAILS.put(arrowId, new ArrowTrail(arrowId, flags, powerLevel));
        }
        // A tsunami shot opens or refreshes the gate for the shooter; a negative shooter id means
        // no shooter was sent.
        if ((flags & DivineEnchantFxPayload.ARROW_TSUNAMI) != 0 && shooterId >= 0) {
            final TsunamiGate gate = GATES.computeIfAbsent(shooterId, TsunamiGate::new);
            gate.fired();
        }
    }

    /** Fading light ribbon behind an arrow. */
    private static final class ArrowTrail {
        /**
         * Arrow entity id, looked up on every tick and every frame.
         */
        final int id;
        /**
         * Colours picked from the flags in the constructor; flame wins over punch when both are
         * set.
         */
        final DivineFxGeo.Rgba core;
        final DivineFxGeo.Rgba edge;
        final double width;
        final boolean sparkle;
        /**
         * Newest position at index 0; count is how many slots hold samples.
         */
        final Vec3[] points = new Vec3[TRAIL_POINTS];
        int count;
        /**
         * Consecutive ticks without movement; two in a row end the trail.
         */
        int still;
        /**
         * Six-tick fade countdown once the trail has ended; zero means still live.
         */
        int fading;
        int age;

        ArrowTrail(final int id, final int flags, final int level) {
            this.id = id;
            if ((flags & DivineEnchantFxPayload.ARROW_FLAME) != 0) {
                this.core = FIRE_CORE;
                this.edge = FIRE;
            } else if ((flags & DivineEnchantFxPayload.ARROW_PUNCH) != 0) {
                this.core = WHITE;
                this.edge = KINETIC;
            } else {
                this.core = HALO;
                this.edge = GOLD;
            }
            // Width grows 0.012 per level with the level clamped to 1..10: level 5 gives 0.11 and
            // the maximum is 0.17.
            this.width = 0.05 + 0.012 * Math.min(10, Math.max(1, level));
            // Level 3 and above, or any flame arrow, sheds particles along the path.
            this.sparkle = level >= 3 || (flags & DivineEnchantFxPayload.ARROW_FLAME) != 0;
        }

        boolean tick(final ClientLevel level) {
            this.age++;
            final Entity entity = level.getEntity(this.id);
            // A fading trail only counts down and is removed when the counter reaches zero.
            if (this.fading > 0) {
                return --this.fading <= 0;
            }
            // The arrow entity may arrive a few ticks after the packet — keep waiting for it.
            if (entity == null && this.age < 5 && this.count == 0) {
                return false;
            }
            // A vanished or dead arrow, or one tracked past 400 ticks, starts fading instead of
            // being removed outright.
            if (entity == null || !entity.isAlive() || this.age > 400) {
                this.fading = 6;
                return false;
            }
            // Stuck in a block: let the light run out instead of drawing on.
            final Vec3 p = entity.position();
            // Movement under 0.01 blocks since the last sample counts as still, and two still
            // ticks in a row start the fade, so a stuck arrow stops adding points.
            if (this.count > 0 && this.points[0].distanceToSqr(p) < 1.0e-4) {
                if (++this.still >= 2) {
                    this.fading = 6;
                }
                return false;
            }
            this.still = 0;
            // Shifting by one slot drops the oldest sample, keeping at most TRAIL_POINTS
            // positions.
            System.arraycopy(this.points, 0, this.points, 1, TRAIL_POINTS - 1);
            this.points[0] = p;
            this.count = Math.min(TRAIL_POINTS, this.count + 1);
            if (this.sparkle && RANDOM.nextInt(2) == 0) {
                // The core colour identifies flame trails, which shed small flames instead of end
                // rods.
                particle(level, this.core == FIRE_CORE ? ParticleTypes.SMALL_FLAME : ParticleTypes.END_ROD,
                        p.x, p.y, p.z, spread(0.01), spread(0.01), spread(0.01));
            }
            return false;
        }

        void render(final ClientLevel level, final DivineFxGeo g, final float partialTick) {
            // A ribbon needs at least two points.
            if (this.count < 2) {
                return;
            }
            final float alpha = this.fading > 0 ? Mth.clamp((this.fading - partialTick) / 6.0f, 0.0f, 1.0f) : 1.0f;
            // Live position extends the trail smoothly instead of popping a new vertex per tick.
            final Entity entity = level.getEntity(this.id);
            // One extra slot holds the interpolated live head when the arrow is present and not
            // fading.
            final Vec3[] pts = new Vec3[this.count + 1];
            final double[] widths = new double[this.count + 1];
            final DivineFxGeo.Rgba[] glow = new DivineFxGeo.Rgba[this.count + 1];
            final DivineFxGeo.Rgba[] cores = new DivineFxGeo.Rgba[this.count + 1];
            int n = 0;
            if (entity != null && this.fading <= 0) {
                pts[n++] = entity.getPosition(partialTick);
            }
            for (int i = 0; i < this.count; i++) {
                pts[n++] = this.points[i];
            }
            for (int i = 0; i < n; i++) {
                // u runs from 0 at the head to 1 at the tail; width tapers to 10% and both colours
                // fade to zero alpha along it.
                final float u = (float) i / Math.max(1, n - 1);
                widths[i] = this.width * (1.0 - u * 0.9);
                glow[i] = this.edge.alpha(0.45f * (1.0f - u) * alpha);
                cores[i] = this.core.alpha(0.9f * (1.0f - u) * alpha);
            }
            // Wide soft halo first, then the bright core on top.
            final double[] glowWidths = new double[n];
            for (int i = 0; i < n; i++) {
                // The halo ribbon is three times as wide as the core at each point.
                glowWidths[i] = widths[i] * 3.0;
            }
            g.ribbon(pts, glowWidths, glow, n);
            g.ribbon(pts, widths, cores, n);
            // The head flare is drawn only while the arrow is live.
            if (entity != null && this.fading <= 0) {
                g.flare(pts[0], this.width * 4.0, this.core.alpha(0.5f * alpha));
            }
        }
    }

    /** Golden gate just ahead of the shooter's view after a tsunami shot. */
    private static final class TsunamiGate {
        /**
         * Shooter entity id; the gate is removed on the first tick the shooter no longer resolves.
         */
        final int shooterId;
        /**
         * Counts down from 10 after each shot; age keeps counting across shots.
         */
        int life;
        int age;
        /**
         * Bloom strength, set to 1 on each shot and kept at 60% per tick after.
         */
        float pulse;

        TsunamiGate(final int shooterId) {
            this.shooterId = shooterId;
        }

        void fired() {
            // Re-firing resets life and pulse but not age, so the opening pop plays only once
            // while the gate stays up.
            this.life = 10;
            this.pulse = 1.0f;
        }

        boolean tick(final ClientLevel level) {
            this.age++;
            this.pulse *= 0.6f;
            // Removal happens when ten ticks pass without another shot or when the shooter
            // vanishes.
            return --this.life <= 0 || level.getEntity(this.shooterId) == null;
        }

        void render(final ClientLevel level, final DivineFxGeo g, final float partialTick,
                    final double time) {
            final Entity shooter = level.getEntity(this.shooterId);
            if (shooter == null) {
                return;
            }
            // First person: pushed further out, lowered and damped so the ring
            // doesn't cover the view.
            final boolean firstPerson = isLocalFirstPerson(shooter);
            final Vec3 look = shooter.getViewVector(partialTick);
            final Vec3 eye = shooter.getEyePosition(partialTick);
            final Vec3 c = eye.add(look.scale(firstPerson ? 2.4 : 1.5))
                    .add(0.0, firstPerson ? -0.25 : 0.0, 0.0);
            // The gate fades over its last four ticks of life and is drawn at 45% strength in
            // first person.
            final float k = Mth.clamp((this.life - partialTick) / 4.0f, 0.0f, 1.0f) * (firstPerson ? 0.45f : 1.0f);
            // Opens over five ticks with the overshooting ease to a radius of 0.75.
            final float open = (float) easeBack(Math.min(1.0, (this.age + partialTick) / 5.0));
            final double r = 0.75 * open;

            // The two vectors returned for the view direction serve as the in-plane axes for the
            // orbiting stars and arcs.
            final Vec3[] b = DivineFxGeo.basis(look);
            // The gate: three concentric rings.
            g.softRing(c, look, r, 0.07, GOLD.alpha(0.85f * k), 40);
            g.softRing(c, look, r * 1.35, 0.05, HALO.alpha(0.55f * k), 40);
            g.softRing(c, look, r * 0.55, 0.04, GOLD.alpha(0.5f * k), 32);

            // Eight stars orbiting the gate.
            for (int i = 0; i < 8; i++) {
                final double angle = time * 0.12 + i * Math.PI / 4.0;
                final Vec3 p = c.add(b[0].scale(Math.cos(angle) * r * 1.18))
                        .add(b[1].scale(Math.sin(angle) * r * 1.18));
                g.star(p, 0.12, 0.025, -time * 0.1, HALO.alpha(0.9f * k));
            }

            // Two counter-rotating arcs framing the ring.
            for (int t = 0; t < 2; t++) {
                // The two arcs turn in opposite directions and start 60 degrees apart.
                final double rot = time * (t == 0 ? 0.05 : -0.05) + t * Math.PI / 3.0;
                final Vec3 u = b[0].scale(Math.cos(rot)).add(b[1].scale(Math.sin(rot)));
                final Vec3 w = look.cross(u).normalize();
                g.ringIn(c, u, w, r * 0.86, r * 0.9, 3, GOLD.alpha(0.55f * k), GOLD.alpha(0.55f * k));
            }

            // Central bloom that flares when the round actually fires.
            g.flare(c, r * (0.9 + 0.9 * this.pulse), HALO.alpha((0.25f + 0.6f * this.pulse) * k));
        }
    }

    // ====================================================================================
    // One-shot effects
    // ====================================================================================

    private abstract static class Effect {
        /**
         * Lifetime in ticks; age reaching it ends the effect.
         */
        final int life;
        int age;

        Effect(final int life) {
            this.life = life;
        }

        /**
         * onTick sees ages 1 to life, and true is returned on the tick age reaches life so the
         * effect is removed; effects merged before the tick loop therefore render with ages from 1
         * up to life − 1 plus the partial tick.
         */
        final boolean tick(final ClientLevel level) {
            this.age++;
            this.onTick(level);
            return this.age >= this.life;
        }

        /**
         * Default does nothing; subclasses override it for per-tick particles or path
         * regeneration.
         */
        void onTick(final ClientLevel level) {
        }

        /**
         * Fractional age used by render for smooth interpolation between ticks.
         */
        float t(final float partialTick) {
            return this.age + partialTick;
        }

        abstract void render(DivineFxGeo g, float partialTick);
    }

    /** A short flare with a star on top. */
    private static final class Spark extends Effect {
        final Vec3 at;
        final DivineFxGeo.Rgba color;
        final double size;

        Spark(final ClientLevel level, final Vec3 at, final DivineFxGeo.Rgba color,
              final double size, final int life) {
            super(life);
            this.at = at;
            this.color = color;
            this.size = size;
        }

        @Override
        void render(final DivineFxGeo g, final float partialTick) {
            // Normalized age: the flare grows and fades while the star enlarges and turns.
            final float t = t(partialTick) / this.life;
            final float a = 1.0f - t;
            g.flare(this.at, this.size * (0.6 + t), this.color.alpha(0.7f * a));
            g.star(this.at, this.size * (1.2 + 0.8 * t), 0.04, t * 0.8, WHITE.alpha(0.9f * a));
        }
    }

    /** Knockback blast: detonation burst, expanding force shell, crater rings, cracks. */
    private static final class KnockbackBlast extends Effect {
        final Vec3 center;
        final double radius;
        final double floor;
        /**
         * Drawn once at construction so the crack layout stays the same on every frame once built.
         */
        final long seed = RANDOM.nextLong();
        GroundCracks.Cracks cracks;

        KnockbackBlast(final ClientLevel level, final Vec3 center, final double radius,
                       final double force) {
            super(30);
            this.center = center;
            // Radius at least 1; dust count grows 9 per block up to 160, so radius 5 gives 75, and
            // the outward dust speed grows with force by up to 1.2.
            this.radius = Math.max(1.0, radius);
            this.floor = groundY(level, center);
            final int rays = (int) Math.min(160.0, 30.0 + this.radius * 9.0);
            dustRing(level, new Vec3(center.x, this.floor, center.z), this.radius,
                    rays, 0.35 + Math.min(1.2, force * 0.05));
            // Forty end-rod particles burst outward at speeds 0.6..1.4; near-zero directions are
            // skipped.
            for (int i = 0; i < 40; i++) {
                Vec3 d = new Vec3(spread(1.0), spread(0.6), spread(1.0));
                if (d.lengthSqr() < 1.0e-4) {
                    continue;
                }
                d = d.normalize().scale(0.6 + RANDOM.nextDouble() * 0.8);
                particle(level, ParticleTypes.END_ROD, center.x, center.y, center.z, d.x, d.y, d.z);
            }
            // Shake reaches 2.5 radii and grows with force up to 1.3, so force 10 gives 0.85; the
            // flash reaches 1.2 radii at strength 0.35.
            addShake(center, this.radius * 2.5, (float) Math.min(1.3, 0.35 + force * 0.05));
            addFlash(center, this.radius * 1.2, 0.35f, 0xFFF4D6);
        }

        @Override
        void render(final DivineFxGeo g, final float partialTick) {
            final float t = t(partialTick);
            final float a = 1.0f - t / this.life;

            // Crater: two banded shockwaves on the ground and branching cracks.
            final Vec3 ground = new Vec3(this.center.x, this.floor + 0.04, this.center.z);
            // The inner ring reaches the radius in 10 ticks and the wider outer ring reaches 115%
            // of it in 18.
            final double r1 = this.radius * ease(t / 10.0);
            g.softRing(ground, DivineFxGeo.UP, r1, 0.35 + this.radius * 0.04,
                    HALO.alpha(0.95f * a), 72);
            final double r2 = this.radius * 1.15 * ease(t / 18.0);
            g.softRing(ground, DivineFxGeo.UP, r2, 0.9 + this.radius * 0.06, GOLD.alpha(0.45f * a), 72);

            // Cracks: seeded branching lines across the ground, built once.
            final float crackA = fadeOut(t, 4.0f, 14.0f);
            // Cracks need the level for surface sampling, so they are built on the first frame a
            // level exists rather than in the constructor; their count is 10 plus 0.6 per block of
            // radius, capped at 24.
            final ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
            if (this.cracks == null && level != null) {
                final int count = 10 + (int) Math.min(14.0, this.radius * 0.6);
                this.cracks = GroundCracks.around(new Vec3(this.center.x, this.floor + 0.5, this.center.z),
                        new Vec3(0.0, -1.0, 0.0), this.radius * 0.95, 0.08 + this.radius * 0.006,
                        count, this.seed, GroundCracks.levelSurface(level), 1.0);
            }
            // Cracks fade from tick 4 to tick 18, and their drawn reach grows to twice the radius
            // over ten ticks.
            if (crackA > 0.0f && this.cracks != null && level != null) {
                this.cracks.settle(level);
                GroundCracks.draw(g, this.cracks, this.radius * 2.0 * ease(t / 10.0),
                        this.radius * 0.25, GOLD.alpha(0.5f * crackA), HALO.alpha(0.75f * crackA),
                        2.4, 0.7);
            }

            // The force shell: a translucent hull expanding to the blast radius.
            final float shellA = fadeOut(t, 2.0f, 9.0f);
            // The shell reaches full radius in seven ticks and fades between ticks 2 and 11;
            // twenty evenly spaced horizontal streaks run from a quarter of the shell out to its
            // surface.
            final double rs = this.radius * ease(t / 7.0);
            if (shellA > 0.0f && rs > 0.1) {
                g.fieldSphere(this.center, rs, GOLD.alpha(0.04f * shellA), HALO.alpha(0.75f * shellA), 10, 22, 0.0);
                // Radial streaks from the centre out to the hull.
                for (int i = 0; i < 20; i++) {
                    final double angle = i * Math.PI * 2.0 / 20.0;
                    final Vec3 d = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
                    g.streak(this.center.add(d.scale(rs * 0.25)), this.center.add(d.scale(rs)),
                            0.05, 0.16, HALO.alpha(0.0f), HALO.alpha(0.55f * shellA));
                }
            }

            // Central flare and star fade over the first six ticks.
            final float flareA = fadeOut(t, 0.0f, 6.0f);
            if (flareA > 0.0f) {
                g.flare(this.center, 1.2 + this.radius * 0.35, HALO.alpha(0.8f * flareA));
                g.star(this.center, 2.0 + this.radius * 0.4, 0.08, 0.3, WHITE.alpha(0.9f * flareA));
            }
        }
    }

    /**
     * The Sweeping Edge wave: a bowed crescent blade that travels out to its
     * range and fades, flashing against a wall if one stops it. Its opening
     * angle is driven by {@link DivineSweepingEdgeEvents#halfAngle}.
     */
    private static final class Sweep extends Effect {
        final Vec3 origin;
        final Vec3 forward;
        final Vec3 side;
        final Vec3 normal;
        final double length;
        final double growth;
        final double speed;
        /**
         * Ticks for the front to reach its range, also the point after which fading, drift and the
         * wall impact begin.
         */
        final float travel;
        final int level;
        final boolean wall;
        final boolean firstPerson;
        final double width;
        // Angular positions and trailing offsets of the slicing lines inside
        // the sector, fixed at spawn.
        final double[] lineAngles;
        final double[] lineOffsets;
        final double bowSign;
        boolean impacted;

        /**
         * Life is the ticks the front needs to reach its range at waveSpeed, rounded up, plus
         * eight ticks for fading and drift.
         */
        private static int lifeFor(final double length) {
            final double speed = DivineSweepingEdgeEvents.waveSpeed(Math.max(1.0, length));
            return (int) Math.ceil(Math.max(1.0, length) / speed) + 8;
        }

        Sweep(final ClientLevel level, final int playerId, final Vec3 origin, final Vec3 direction,
              final double length, final double growth, final int packed) {
            super(lifeFor(length));
            this.origin = origin;
            // A zero direction falls back to +X so normalization and the blade axes stay defined.
            this.forward = direction.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : direction.normalize();
            // packed holds the blade seed in its low 16 bits, the enchantment level in bits 16..23
            // and a wall flag in bit 24; the seed's parity also picks the bow direction.
            final int seed = packed & 0xFFFF;
            final Vec3[] axes = DivineSweepingEdgeEvents.bladeAxes(this.forward, seed);
            this.side = axes[0];
            this.normal = axes[1];
            this.length = Math.max(1.0, length);
            this.growth = growth;
            this.speed = DivineSweepingEdgeEvents.waveSpeed(this.length);
            // How long the blade takes to walk out to its range.
            this.travel = (float) (this.length / this.speed);
            this.level = Math.max(1, packed >> 16 & 0xFF);
            this.wall = (packed >> 24 & 1) != 0;
            this.bowSign = (seed & 1) == 0 ? 1.0 : -1.0;
            final Entity player = level.getEntity(playerId);
            this.firstPerson = player != null && isLocalFirstPerson(player);
            // Edge width grows 0.035 per block of reach within 0.42..1.5; a 10-block sweep gives
            // 0.77.
            this.width = Mth.clamp(0.42 + 0.035 * this.length, 0.42, 1.5);

            // Interior slicing lines: only where reach justifies light lines.
            final int lines = this.length >= 7.0 ? (int) Math.min(12.0, 3.0 + this.length * 0.3) : 0;
            this.lineAngles = new double[lines];
            this.lineOffsets = new double[lines];
            for (int i = 0; i < lines; i++) {
                this.lineAngles[i] = spread(1.0);
                this.lineOffsets[i] = RANDOM.nextDouble();
            }

            // Long sweeps shake the camera within 8 blocks: 20 blocks of reach gives 0.28, capped
            // at 0.45.
            if (this.length >= 12.0) {
                addShake(origin, 8.0, (float) Math.min(0.45, 0.12 + this.length * 0.008));
            }
            if (this.level >= 4) {
                sound(level, origin, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5f, 1.9f);
            }
        }

        /** The front: grows out to its range. */
        private double front(final float t) {
            // The front grows linearly with age until it reaches the range and then stays there.
            return Math.min(this.length, this.speed * t);
        }

        /** Half-angle of the span at radius {@code r}. */
        private double half(final double r) {
            return DivineSweepingEdgeEvents.halfAngle(r, this.length, this.growth);
        }

        private Vec3 at(final double r, final double angle) {
            return this.origin.add(this.forward.scale(Math.cos(angle) * r))
                    .add(this.side.scale(Math.sin(angle) * r));
        }

        /** Bend at radius {@code r} — zero at the pivot, growing with radius up to a cap. */
        private double bow(final double r) {
            // Bow grows 0.2 per block of radius up to 2.4 at 12 blocks, signed by bowSign.
            return this.bowSign * Math.min(2.4, 0.2 * r);
        }

        /** Edge point: bow amount grows from zero at centre to full at {@code ±half}. */
        private Vec3 tipAt(final double r, final double angle, final double halfAngle) {
            // taper is cos(π/2 · angle / halfAngle): 1 on the centre line so no offset, 0 at the
            // tips so the full bow applies; the divisor is floored to avoid dividing by zero.
            final double taper = Math.cos(Math.PI * 0.5 * angle / Math.max(0.001, halfAngle));
            return at(r, angle).add(this.normal.scale(bow(r) * (1.0 - taper)));
        }

        @Override
        void onTick(final ClientLevel level) {
            final float t = this.age;
            // Sparks along the front while the blade is still travelling.
            if (t <= this.travel + 1) {
                // While the front moves, up to 12 sparks land at random angles across the current
                // span, offset along the blade normal within 40% of its thickness; r = 10 gives 5
                // sparks.
                final double r = front(t);
                final double h = half(r);
                for (int i = (int) Math.min(12.0, 2.0 + r * 0.35); i > 0; i--) {
                    final double angle = -h + RANDOM.nextDouble() * 2.0 * h;
                    final Vec3 p = at(r, angle).add(this.normal.scale(
                            spread(Math.min(2.5, DivineSweepingEdgeEvents.thickness(r) * 0.4))));
                    final Vec3 v = this.forward.scale(0.18 + RANDOM.nextDouble() * 0.2);
                    particle(level, RANDOM.nextInt(3) == 0 ? ParticleTypes.ELECTRIC_SPARK
                            : RANDOM.nextBoolean() ? ParticleTypes.END_ROD : ParticleTypes.CRIT,
                            p.x, p.y, p.z, v.x + spread(0.04), v.y + spread(0.04), v.z + spread(0.04));
                }
            }
            // One-time impact spray when the blade reaches a wall.
            if (this.wall && !this.impacted && t >= this.travel) {
                this.impacted = true;
                // Sparks come from 0.4 short of the range, while the block sampled for debris lies
                // 0.2 beyond it.
                final Vec3 hit = this.origin.add(this.forward.scale(this.length - 0.4));
                final BlockState state = level.getBlockState(
                        BlockPos.containing(this.origin.add(this.forward.scale(this.length + 0.2))));
                // Sparks number 14 plus 3 per level, up to 40; block debris joins every second
                // spark when the struck block renders.
                final int sparks = 14 + Math.min(26, this.level * 3);
                for (int i = 0; i < sparks; i++) {
                    final Vec3 v = this.forward.scale(-0.15 - RANDOM.nextDouble() * 0.25)
                            .add(spread(0.35), spread(0.35), spread(0.35));
                    particle(level, i % 3 == 0 ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.CRIT,
                            hit.x, hit.y, hit.z, v.x, v.y, v.z);
                    if (!state.isAir() && state.getRenderShape() != RenderShape.INVISIBLE && i % 2 == 0) {
                        particle(level, new BlockParticleOption(ParticleTypes.BLOCK, state),
                                hit.x, hit.y, hit.z, v.x, v.y, v.z);
                    }
                }
                sound(level, hit, SoundEvents.TRIDENT_HIT_GROUND, 0.9f, 0.75f);
                sound(level, hit, SoundEvents.AMETHYST_BLOCK_BREAK, 0.6f, 1.5f);
            }
        }

        @Override
        void render(final DivineFxGeo g, final float partialTick) {
            final float t = this.t(partialTick);
            // Full while travelling, then fades out over 6 ticks.
            final float fade = t <= this.travel ? 1.0f : Mth.clamp(1.0f - (t - this.travel) / 6.0f, 0.0f, 1.0f);
            if (fade <= 0.0f) {
                return;
            }
            // Without a wall the blade keeps drifting forward while it fades.
            final double drift = !this.wall && t > this.travel ? (t - this.travel) * this.speed * 0.18 : 0.0;
            // Below 0.9 blocks of reach the blade is too close to the origin to draw.
            final double r = front(t) + drift;
            if (r < 0.9) {
                return;
            }
            // First person: an almost-adjacent blade would paint the whole
            // view, so everything ahead of ~2 blocks is gently damped —
            // attached-looking, softly lit, never frame-filling.
            final float near = this.firstPerson
                    ? Mth.clamp((float) (r - 0.9) / 1.6f, 0.0f, 1.0f) * 0.72f : 1.0f;
            final float k = fade * near;
            if (k <= 0.004f) {
                return;
            }
            final double h = half(r);
            // Dense enough that the bowed blade reads as ONE curve, not
            // discrete petal quads — long blades get more faces automatically.
            final int segments = (int) Mth.clamp(14.0 + r * 1.8, 14.0, 64.0);
            // Against a wall the edge widens as it fades.
            final double w = this.width * (this.wall && t > this.travel ? 1.0 + (t - this.travel) * 0.35 : 1.0);
            // Sheet thickness, capped relative to the radius.
            final double sheet = Math.min(DivineSweepingEdgeEvents.thickness(r), 0.8 + r * 0.16);

            // Bend of the blade at the front.
            final double bow = bow(r);

            // Wide sector veil first so the span reads as a real surface.
            g.sector(this.origin, this.forward, this.side, r * 0.35, r - w * 0.4, h, segments,
                    GOLD.alpha(0.0f), GOLD.alpha(0.13f * k));

            // Afterimage frames trailing behind the front.
            for (int i = 3; i >= 1; i--) {
                // Three afterimages trail the front by multiples of 0.22·speed + 0.25, drawn
                // farthest first at 0.12, 0.22 and 0.32 of k; any that would fall within one block
                // of the origin is skipped.
                final double ri = r - i * (0.22 * this.speed + 0.25);
                if (ri < 1.0) {
                    continue;
                }
                final float ai = k * (0.42f - i * 0.1f);
                final double hi = half(ri);
                g.band(this.origin, this.forward, this.side, this.normal, ri, hi,
                        sheet * (1.0 - i * 0.12), bow(ri), segments,
                        HALO.alpha(0.16f * ai), GOLD.alpha(0.10f * ai));
                g.crescent(this.origin, this.forward, this.side, this.normal, bow(ri), ri, w * (1.0 - i * 0.15), hi, segments,
                        HALO.alpha(0.6f * ai), GOLD.alpha(0.4f * ai));
            }

            // Main blade sheet.
            g.band(this.origin, this.forward, this.side, this.normal, r, h, sheet, bow, segments,
                    WHITE.alpha(0.55f * k), GOLD.alpha(0.38f * k));
            // Inner working sheet, narrower, toned toward the cutting core.
            g.band(this.origin, this.forward, this.side, this.normal, r - w * 0.35, h, sheet * 0.8, bow, segments,
                    HALO.alpha(0.22f * k), AMBER.alpha(0.12f * k));

            // Cutting edge: wide glow, gold body, white line.
            g.crescent(this.origin, this.forward, this.side, this.normal, bow, r, w * 2.3, h, segments,
                    GOLD.alpha(0.32f * k), AMBER.alpha(0.18f * k));
            g.crescent(this.origin, this.forward, this.side, this.normal, bow, r, w, h, segments,
                    WHITE.alpha(0.95f * k), GOLD.alpha(0.75f * k));
            g.crescent(this.origin, this.forward, this.side, this.normal, bow, r + w * 0.14, w * 0.22, h * 0.97,
                    segments, WHITE.alpha(0.9f * k), HALO.alpha(0.6f * k));

            // Flares at both tips of the crescent.
            final double tip = 0.22 + Math.min(1.2, r * 0.03);
            g.flare(tipAt(r, h, h), tip, HALO.alpha(0.55f * k));
            g.flare(tipAt(r, -h, h), tip, HALO.alpha(0.55f * k));
            // A soft star at the middle of the front sells the weight of the blow.
            if (this.level >= 3) {
                g.star(at(r, 0.0), 0.6 + Math.min(2.0, r * 0.06), 0.04, t * 0.15,
                        WHITE.alpha(0.45f * k));
            }
            // A few thin slicing lines held inside the sector behind the
            // front — momentum, not a static crescent.
            for (int i = 0; i < this.lineAngles.length; i++) {
                // Line angles stay within 90% of the current half-angle; each line ends 1.5 to 3.5
                // + 0.12r blocks behind the front and runs back 1.8 blocks, with both ends kept at
                // least 0.8 from the origin.
                final double angle = this.lineAngles[i] * h * 0.9;
                final double back = 1.5 + this.lineOffsets[i] * (2.0 + r * 0.12);
                final double r0 = Math.max(0.8, r - back - 1.8);
                final double r1 = Math.max(r0 + 0.2, r - back);
                g.streak(at(r0, angle), at(r1, angle), 0.0, 0.035 + 0.002 * r,
                        WHITE.alpha(0.0f), WHITE.alpha(0.45f * k));
            }

            if (this.wall && t > this.travel) {
                // The wall flash and ring fade over six ticks after travel, damped in first person
                // like the blade.
                final float ia = fadeOut(t - this.travel, 0.0f, 6.0f) * near;
                final Vec3 hit = this.origin.add(this.forward.scale(this.length - 0.4));
                // Impact flash and an expanding ring at the wall.
                g.flare(hit, 1.0 + this.length * 0.04, WHITE.alpha(0.7f * ia));
                g.softRing(hit, this.forward, 0.4 + (t - this.travel) * 0.5, 0.25, HALO.alpha(0.8f * ia), 32);
            }
        }
    }

    /** Sweeping Edge core hit: a bright asymmetric impact streak, no sphere. */
    private static final class SweepHit extends Effect {
        final Vec3 at;
        final Vec3 cut;
        final Vec3 forward;
        final double size;

        SweepHit(final ClientLevel level, final Vec3 at, final Vec3 direction, final int enchantmentLevel) {
            super(9);
            this.at = at;
            this.forward = direction.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : direction.normalize();
            final Vec3[] b = DivineFxGeo.basis(this.forward);
            // The cut axis lies across the swing direction, tilted 0.6 radians to a random side
            // plus up to ±0.6 more, so successive hits slant differently.
            final double angle = spread(0.6) + (RANDOM.nextBoolean() ? 0.6 : -0.6);
            this.cut = b[0].scale(Math.cos(angle)).add(b[1].scale(Math.sin(angle))).normalize();
            // Size grows 0.08 per level within 0.9..1.9: level 5 gives 1.3.
            this.size = Mth.clamp(0.9 + Math.max(1, enchantmentLevel) * 0.08, 0.9, 1.9);
            // Sparks number 6 plus the level, capped at 16.
            final int sparks = 6 + Math.min(10, Math.max(1, enchantmentLevel));
            for (int i = 0; i < sparks; i++) {
                final Vec3 v = this.forward.scale(0.15 + RANDOM.nextDouble() * 0.2)
                        .add(this.cut.scale(spread(0.3)))
                        .add(spread(0.08), RANDOM.nextDouble() * 0.12, spread(0.08));
                particle(level, i % 3 == 0 ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.CRIT,
                        at.x, at.y, at.z, v.x, v.y, v.z);
            }
        }

        @Override
        void render(final DivineFxGeo g, final float partialTick) {
            final float t = this.t(partialTick) / this.life;
            final float a = 1.0f - t;
            // Diagonal cut streak: stretched along "cut", pinched along forward.
            final double grow = ease(t * 3.0);
            final double len = this.size * (0.5 + 0.9 * grow);
            final Vec3 shift = this.forward.scale(0.25 * t);
            final Vec3 a0 = this.at.add(shift).subtract(this.cut.scale(len));
            final Vec3 a1 = this.at.add(shift).add(this.cut.scale(len));
            // Two tapered halves meet at the hit point with their widest ends there, forming a
            // pinched diagonal slash.
            g.streak(a0, this.at.add(shift), 0.01, 0.09 * this.size, HALO.alpha(0.0f), WHITE.alpha(0.95f * a));
            g.streak(this.at.add(shift), a1, 0.09 * this.size, 0.01, WHITE.alpha(0.95f * a), HALO.alpha(0.0f));
            // Wide heat body along the cut.
            g.streak(a0, a1, 0.25 * this.size, 0.25 * this.size, GOLD.alpha(0.30f * a), GOLD.alpha(0.30f * a));
            g.flare(this.at, 0.55 * this.size, GOLD.alpha(0.5f * fadeOut(t * this.life, 0.0f, 5.0f)));
            g.softRing(this.at, this.forward, 0.2 + 0.8 * this.size * ease(t * 1.5), 0.1, HALO.alpha(0.55f * a), 24);
        }
    }

    /** Heat Wave: an expanding forward cone of flame tongues with a hot front. */
    private static final class HeatWave extends Effect {
        final Vec3 origin;
        final Vec3 forward;
        final double reach;

        HeatWave(final ClientLevel level, final Vec3 origin, final Vec3 direction,
                 final double reach, final double endRadius) {
            super(16);
            this.origin = origin;
            this.forward = direction.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : direction.normalize();
            // Reach is at least one block.
            this.reach = Math.max(1.0, reach);
        }

        private double front(final float t) {
            // The front eases from 0.6 blocks out to the full reach over seven ticks.
            return 0.6 + (this.reach - 0.6) * ease(t / 7.0);
        }

        private double coneRadius(final double distance) {
            // The cone widens 0.32 per block of distance from a 0.3 base.
            return 0.3 + distance * 0.32;
        }

        @Override
        void onTick(final ClientLevel level) {
            // Emit fire down the growing cone.
            if (this.age > 8) {
                return;
            }
            final double d = front(this.age);
            final double r = coneRadius(d);
            final Vec3 c = this.origin.add(this.forward.scale(d));
            final Vec3[] b = DivineFxGeo.basis(this.forward);
            // Count is 6 plus 1.5 per block of reach, capped at 24; the square-root radius spreads
            // particles evenly over the cone cross-section instead of bunching them at the axis.
            for (int i = 6 + (int) Math.min(18.0, this.reach * 1.5); i > 0; i--) {
                final double angle = RANDOM.nextDouble() * Math.PI * 2.0;
                final double rr = r * Math.sqrt(RANDOM.nextDouble());
                final Vec3 offset = b[0].scale(Math.cos(angle) * rr).add(b[1].scale(Math.sin(angle) * rr));
                final Vec3 p = c.add(offset);
                final Vec3 v = this.forward.scale(0.12).add(offset.scale(0.06));
                particle(level, RANDOM.nextInt(3) == 0 ? ParticleTypes.SMALL_FLAME : ParticleTypes.FLAME,
                        p.x, p.y, p.z, v.x, v.y + 0.02, v.z);
            }
            // Each emitting tick has a 50% chance of one lava particle at the front centre.
            if (RANDOM.nextInt(2) == 0) {
                particle(level, ParticleTypes.LAVA, c.x, c.y, c.z, 0.0, 0.0, 0.0);
            }
        }

        @Override
        void render(final DivineFxGeo g, final float partialTick) {
            final float t = this.t(partialTick);
            // Full strength holds until tick 7 and fades to zero by tick 16, the end of life.
            final float fade = fadeOut(t, 7.0f, 9.0f);
            final double d = front(t);
            final double r = coneRadius(d);
            // The wave itself: a faint hollow shell — you read the cone by
            // the FIRE, not by a gray tube.
            g.coneShell(this.origin.add(this.forward.scale(0.5)), this.forward, Math.max(0.1, d - 0.5),
                    0.25, r, 20, 5, FIRE.alpha(0.0f), FIRE.alpha(0.28f * fade), t * 0.15);
            // Tongues: curved streaks from the cone root licking out to the
            // front, each waving on its own phase.
            final Vec3 front = this.origin.add(this.forward.scale(d));
            final Vec3[] b = DivineFxGeo.basis(this.forward);
            final Vec3 root = this.origin.add(this.forward.scale(0.6));
            for (int i = 0; i < 9; i++) {
                // Nine tongues spaced 40 degrees apart turn slowly and wobble, each reaching 50%
                // to 100% of the front distance on its own phase.
                final double angle = i * Math.PI * 2.0 / 9.0 + t * 0.12 + Math.sin(t * 0.7 + i) * 0.15;
                final Vec3 radial = b[0].scale(Math.cos(angle)).add(b[1].scale(Math.sin(angle)));
                final double reachI = d * (0.75 + 0.25 * Math.sin(i * 1.7 + t * 0.9));
                final Vec3 mid = root.add(this.forward.scale(reachI * 0.5))
                        .add(radial.scale(coneRadius(reachI * 0.5) * 0.55));
                final Vec3 tip = root.add(this.forward.scale(reachI)).add(radial.scale(coneRadius(reachI) * 0.9));
                final float ta = fade * (0.55f + 0.45f * (float) Math.sin(t * 1.3 + i * 2.1));
                final double tw = 0.05 + coneRadius(reachI) * 0.12;
                g.streak(root, mid, 0.02, tw, FIRE_CORE.alpha(0.0f), FIRE_CORE.alpha(0.55f * ta));
                g.streak(mid, tip, tw, 0.01, FIRE_CORE.alpha(0.55f * ta), FIRE.alpha(0.0f));
            }
            // The advancing front: warm rings, a glowing disc and a flare.
            g.softRing(front, this.forward, r, 0.45, FIRE_CORE.alpha(0.85f * fade), 36);
            g.softRing(front, this.forward, r * 0.6, 0.3, FIRE.alpha(0.6f * fade), 28);
            g.disc(front, this.forward, r * 0.7, FIRE_CORE.alpha(0.25f * fade), FIRE.alpha(0.0f), 24);
            g.flare(front, r * 1.1, AMBER.alpha(0.35f * fade));
        }
    }

    /** Fire burst: a flame column plus a small ring of fire. */
    private static final class FireBurst extends Effect {
        final Vec3 center;
        final double radius;
        final double floor;

        FireBurst(final ClientLevel level, final Vec3 center, final double radius) {
            super(18);
            this.center = center;
            // Radius at least 0.5; 36 flame particles and six lava particles burst from the hit at
            // construction.
            this.radius = Math.max(0.5, radius);
            this.floor = groundY(level, center);
            for (int i = 36; i > 0; i--) {
                final double angle = RANDOM.nextDouble() * Math.PI * 2.0;
                final double speed = 0.12 + RANDOM.nextDouble() * 0.18;
                particle(level, RANDOM.nextInt(4) == 0 ? ParticleTypes.SMALL_FLAME : ParticleTypes.FLAME,
                        center.x, center.y, center.z, Math.cos(angle) * speed, 0.03 + RANDOM.nextDouble() * 0.1,
                        Math.sin(angle) * speed);
            }
            for (int i = 6; i > 0; i--) {
                particle(level, ParticleTypes.LAVA, center.x, center.y, center.z, 0.0, 0.0, 0.0);
            }
        }

        @Override
        void render(final DivineFxGeo g, final float partialTick) {
            final float t = this.t(partialTick);
            final float a = 1.0f - t / this.life;
            final Vec3 ground = new Vec3(this.center.x, this.floor + 0.05, this.center.z);
            // Ground ring and disc reach the radius in eight ticks.
            g.softRing(ground, DivineFxGeo.UP, this.radius * ease(t / 8.0), 0.55, FIRE_CORE.alpha(0.9f * a), 40);
            g.disc(ground, DivineFxGeo.UP, this.radius * ease(t / 8.0), FIRE.alpha(0.25f * a), FIRE.alpha(0.0f), 32);
            // Dancing flame column from the hit.
            final float colA = fadeOut(t, 3.0f, 10.0f);
            // The column is 1.6 plus half the radius tall, rises in four ticks and fades between
            // ticks 3 and 13.
            final double height = 1.6 + this.radius * 0.5;
            g.streak(ground, ground.add(0.0, height * ease(t / 4.0), 0.0), 0.55, 0.08,
                    FIRE_CORE.alpha(0.8f * colA), FIRE.alpha(0.0f));
            g.flare(this.center, 0.8 + this.radius * 0.3, AMBER.alpha(0.6f * fadeOut(t, 0.0f, 6.0f)));
        }
    }

    /** Flame wave: an expanding fire sphere with a ground ring and smoke. */
    private static final class FlameWave extends Effect {
        final Vec3 center;
        final double radius;
        final double floor;

        FlameWave(final ClientLevel level, final Vec3 center, final double radius, final int enchantmentLevel) {
            super(22);
            this.center = center;
            this.radius = Math.max(0.5, radius);
            this.floor = groundY(level, center.add(0.0, 0.3, 0.0));
            // Count is 30 plus 10 per block of radius, capped at 120, and each particle moves at
            // 5% to 11% of the radius per tick so the burst spreads to about the sphere size.
            final int count = (int) Math.min(120.0, 30.0 + this.radius * 10.0);
            for (int i = 0; i < count; i++) {
                Vec3 d = new Vec3(spread(1.0), spread(1.0), spread(1.0));
                if (d.lengthSqr() < 1.0e-4) {
                    continue;
                }
                d = d.normalize().scale(this.radius * (0.05 + RANDOM.nextDouble() * 0.06));
                particle(level, RANDOM.nextInt(3) == 0 ? ParticleTypes.SMALL_FLAME : ParticleTypes.FLAME,
                        center.x, center.y, center.z, d.x, d.y, d.z);
            }
            // Lava count is 8 plus 2 per level, capped at 20.
            for (int i = 0; i < 8 + Math.min(12, enchantmentLevel * 2); i++) {
                particle(level, ParticleTypes.LAVA, center.x, center.y, center.z, 0.0, 0.0, 0.0);
            }
            // The flash reaches 0.8 radii at strength 0.25.
            addFlash(center, this.radius * 0.8, 0.25f, 0xFFB050);
        }

        @Override
        void onTick(final ClientLevel level) {
            // Smoke while the sphere fades.
            if (this.age >= 6 && this.age <= 14 && this.age % 2 == 0) {
                for (int i = 0; i < 4; i++) {
                    particle(level, ParticleTypes.LARGE_SMOKE,
                            this.center.x + spread(this.radius * 0.5),
                            this.center.y + spread(0.5),
                            this.center.z + spread(this.radius * 0.5),
                            0.0, 0.04, 0.0);
                }
            }
        }

        @Override
        void render(final DivineFxGeo g, final float partialTick) {
            final float t = this.t(partialTick);
            final float a = 1.0f - t / this.life;
            // The sphere reaches full radius in eight ticks.
            final double r = this.radius * ease(t / 8.0);
            if (r > 0.05) {
                g.fieldSphere(this.center, r, EMBER.alpha(0.05f * a), FIRE.alpha(0.75f * a), 10, 20, t * 0.03);
            }
            // Core flash.
            final float core = fadeOut(t, 0.0f, 7.0f);
            g.flare(this.center, 0.8 + this.radius * 0.35, FIRE_CORE.alpha(0.85f * core));
            g.flare(this.center, 0.4 + this.radius * 0.15, WHITE.alpha(0.6f * core));
            // Ground ring where the sphere meets the floor.
            final Vec3 ground = new Vec3(this.center.x, this.floor + 0.05, this.center.z);
            // The ring is drawn only when the full radius reaches the floor; while the current
            // radius is still short of it, the squared term is clamped and the ring radius is 0.
            if (this.center.y - this.floor < this.radius) {
                final double groundR = Math.sqrt(Math.max(0.0, r * r
                        - (this.center.y - this.floor) * (this.center.y - this.floor)));
                g.softRing(ground, DivineFxGeo.UP, groundR, 0.5, FIRE_CORE.alpha(0.8f * a), 40);
            }
        }
    }

    /** Kinetic Wave: an expanding white shockwave, a ground ring, and heavy shake. */
    private static final class PunchWave extends Effect {
        final Vec3 center;
        final double radius;
        final double floor;

        PunchWave(final ClientLevel level, final Vec3 center, final double radius, final int enchantmentLevel) {
            super(14);
            this.center = center;
            this.radius = Math.max(0.5, radius);
            this.floor = groundY(level, center.add(0.0, 0.3, 0.0));
            // Dust ring at 70% of the radius, counting 18 plus 6 per block, capped at 90.
            dustRing(level, new Vec3(center.x, this.floor, center.z), this.radius * 0.7,
                    (int) Math.min(90.0, 18.0 + this.radius * 6.0), 0.3);
            // Shake reaches 1.8 radii and grows 0.12 per level: level 3 gives 0.56, capped at 0.9.
            addShake(center, this.radius * 1.8, Math.min(0.9f, 0.2f + enchantmentLevel * 0.12f));
        }

        @Override
        void render(final DivineFxGeo g, final float partialTick) {
            final float t = this.t(partialTick);
            final float a = 1.0f - t / this.life;
            // The sphere grows over six ticks, the centre ring over five and the ground ring over
            // eight, so the layers separate as they spread.
            final double r = this.radius * ease(t / 6.0);
            if (r > 0.05) {
                g.fieldSphere(this.center, r, KINETIC.alpha(0.03f * a), WHITE.alpha(0.6f * a), 10, 20, 0.0);
            }
            // The shockwave front: a hard white ring racing outward.
            g.softRing(this.center, DivineFxGeo.UP, this.radius * ease(t / 5.0), 0.25, WHITE.alpha(0.8f * a), 48);
            // Ground ring under the blast.
            final Vec3 ground = new Vec3(this.center.x, this.floor + 0.04, this.center.z);
            g.softRing(ground, DivineFxGeo.UP, this.radius * ease(t / 8.0), 0.45, KINETIC.alpha(0.6f * a), 48);
            final float flareA = fadeOut(t, 0.0f, 4.0f);
            g.flare(this.center, 0.7 + this.radius * 0.2, WHITE.alpha(0.8f * flareA));
        }
    }

    /** Pierce: a bright streak along the flight line, with a shatter burst and sound when shattered. */
    private static final class Pierce extends Effect {
        final Vec3 at;
        final Vec3 forward;
        final int shattered;

        Pierce(final ClientLevel level, final Vec3 at, final Vec3 direction, final int shattered) {
            // A shattering hit lives 12 ticks instead of 8 and throws 18 plus 6 per shattered
            // count sparks instead of 6.
            super(shattered > 0 ? 12 : 8);
            this.at = at;
            this.forward = direction.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : direction.normalize();
            this.shattered = shattered;
            final int sparks = shattered > 0 ? 18 + shattered * 6 : 6;
            for (int i = 0; i < sparks; i++) {
                final Vec3 v = this.forward.scale(0.25 + RANDOM.nextDouble() * 0.3)
                        .add(spread(0.2), spread(0.2), spread(0.2));
                particle(level, ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, v.x, v.y, v.z);
            }
            if (shattered > 0) {
                sound(level, at, SoundEvents.AMETHYST_BLOCK_BREAK, 0.8f, 1.3f);
            }
        }

        @Override
        void render(final DivineFxGeo g, final float partialTick) {
            final float t = this.t(partialTick) / this.life;
            final float a = 1.0f - t;
            // Bright hit streak along the flight line.
            final Vec3 tail = this.at.subtract(this.forward.scale(1.6));
            final Vec3 tip = this.at.add(this.forward.scale(1.2 + 2.0 * ease(t * 2.0)));
            g.streak(tail, tip, 0.03, 0.16, HALO.alpha(0.0f), WHITE.alpha(0.95f * a));
            g.streak(tail, tip, 0.12, 0.45, GOLD.alpha(0.0f), GOLD.alpha(0.45f * a));
            g.softRing(this.at, this.forward, 0.2 + 1.0 * ease(t), 0.12, HALO.alpha(0.8f * a), 24);
            if (this.shattered > 0) {
                // Shattering adds a six-segment ring and a star.
                g.softRing(this.at, this.forward, 0.4 + 1.8 * ease(t), 0.2, GOLD.alpha(0.6f * a), 6);
                g.star(this.at, 1.4 * (1.0 - t * 0.5), 0.06, t, WHITE.alpha(0.9f * a));
            }
            g.flare(this.at, 0.5, WHITE.alpha(0.7f * a));
        }
    }

    /** Negated hit: an impact HEXAGON planted where the blow landed. */
    private static final class ProtectNegate extends Effect {
        final int wearerId;
        final Vec3 direction;

        ProtectNegate(final ClientLevel level, final int wearerId, final Vec3 direction) {
            super(14);
            this.wearerId = wearerId;
            // A zero direction is stored as the Vec3.ZERO constant itself, so render can detect it
            // by reference and fall back to a sphere around the wearer.
            this.direction = direction.lengthSqr() < 1.0e-6 ? Vec3.ZERO : direction.normalize();
            final Entity wearer = level.getEntity(wearerId);
            if (wearer != null) {
                // Sounds and dust play at the wearer's centre only if the wearer is already known
                // to the client.
                final Vec3 c = center(wearer, 1.0f);
                sound(level, c, SoundEvents.AMETHYST_BLOCK_CHIME, 1.0f, 1.5f);
                sound(level, c, SoundEvents.SHIELD_BLOCK, 0.4f, 1.7f);
                for (int i = 0; i < 10; i++) {
                    particle(level, GOLD_DUST, c.x + spread(0.6), c.y + spread(0.8), c.z + spread(0.6), 0.0, 0.02, 0.0);
                }
            }
        }

        @Override
        void render(final DivineFxGeo g, final float partialTick) {
            final Entity wearer = net.minecraft.client.Minecraft.getInstance().level == null
                    ? null : net.minecraft.client.Minecraft.getInstance().level.getEntity(this.wearerId);
            if (wearer == null) {
                return;
            }
            final float t = this.t(partialTick) / this.life;
            // Holds for three ticks, then fades linearly to zero at tick 14, the end of life.
            final float a = fadeOut(t * this.life, 3.0f, this.life - 3.0f);
            // Pops in over the first quarter of the lifetime with overshoot.
            final float pop = (float) easeBack(Math.min(1.0, t * 4.0));
            final Vec3 c = center(wearer, partialTick);
            // Radius is 0.9 × width + 0.4, at least 0.9, scaled by the pop; a 0.6-wide entity
            // gives 0.94.
            final double radius = Math.max(0.9, wearer.getBbWidth() * 0.9 + 0.4) * pop;
            if (this.direction == Vec3.ZERO) {
                g.fieldSphere(c, radius, GOLD.alpha(0.05f * a), HALO.alpha(0.7f * a), 10, 20, t);
                return;
            }
            final Vec3 hit = c.add(this.direction.scale(radius));
            final Vec3[] b = DivineFxGeo.basis(this.direction);
            final double cell = 0.34 * pop;
            // Centre hexagon plus six satellite cells planted around it —
            // a printed barrier, not a bubble.
            hex(g, c, radius, hit, this.direction, cell, HALO.alpha(0.95f * a));
            for (int i = 0; i < 6; i++) {
                // Satellites sit at 30, 90, … 330 degrees around the hit, 1.75 cells away; each
                // offset point is projected back onto the sphere so its hexagon lies on the
                // surface facing outward.
                final double angle = Math.PI / 6.0 + i * Math.PI / 3.0;
                final Vec3 offset = b[0].scale(Math.cos(angle) * cell * 1.75)
                        .add(b[1].scale(Math.sin(angle) * cell * 1.75));
                final Vec3 n = hit.add(offset).subtract(c).normalize();
                hex(g, c, radius, c.add(n.scale(radius)), n, cell, GOLD.alpha(0.7f * a));
            }
            g.flare(hit, 0.7 * pop, WHITE.alpha(0.8f * a));
        }

        private static void hex(final DivineFxGeo g, final Vec3 c, final double radius, final Vec3 at,
                                final Vec3 normal, final double cell, final DivineFxGeo.Rgba k) {
            // Six segments for both ring and disc give the hexagon outline and its fill.
            g.ring(at, normal, cell * 0.78, cell, 6, k.alpha(0.0f), k);
            g.disc(at, normal, cell * 0.8, k.times(0.18f), k.times(0.05f), 6);
        }
    }

    /** Fire absorbed by the wearer: flame drawn inward and a rising ring. */
    private static final class FireAbsorb extends Effect {
        final int wearerId;

        FireAbsorb(final ClientLevel level, final int wearerId, final float healed) {
            super(18);
            this.wearerId = wearerId;
            final Entity wearer = level.getEntity(wearerId);
            if (wearer != null) {
                sound(level, wearer.position(), SoundEvents.FIRE_EXTINGUISH, 0.35f, 1.6f);
                // A heart appears only when at least one health point was restored.
                if (healed >= 1.0f) {
                    particle(level, ParticleTypes.HEART, wearer.getX(),
                            wearer.getY() + wearer.getBbHeight() + 0.3, wearer.getZ(), 0.0, 0.05, 0.0);
                }
            }
        }

        @Override
        void onTick(final ClientLevel level) {
            final Entity wearer = level.getEntity(this.wearerId);
            // Inward flames run during the first twelve ticks and only while the wearer resolves.
            if (wearer == null || this.age > 12) {
                return;
            }
            // Flame pulled inward toward the wearer.
            for (int i = 0; i < 3; i++) {
                final double angle = RANDOM.nextDouble() * Math.PI * 2.0;
                final double r = 0.9;
                final double x = wearer.getX() + Math.cos(angle) * r;
                final double z = wearer.getZ() + Math.sin(angle) * r;
                final double y = wearer.getY() + RANDOM.nextDouble() * 0.4;
                // Velocity is 9% of the horizontal offset to the wearer's axis and 9% of 0.7
                // heights upward, so flames converge while rising.
                final Vec3 v = new Vec3(wearer.getX() - x, wearer.getBbHeight() * 0.7, wearer.getZ() - z).scale(0.09);
                particle(level, RANDOM.nextBoolean() ? FIRE_TO_GOLD : ParticleTypes.SMALL_FLAME,
                        x, y, z, v.x, v.y, v.z);
            }
        }

        @Override
        void render(final DivineFxGeo g, final float partialTick) {
            final Entity wearer = net.minecraft.client.Minecraft.getInstance().level == null
                    ? null : net.minecraft.client.Minecraft.getInstance().level.getEntity(this.wearerId);
            if (wearer == null) {
                return;
            }
            final float t = this.t(partialTick) / this.life;
            final float a = 1.0f - t;
            final Vec3 feet = wearer.getPosition(partialTick);
            // The ring rises from the feet to the top of the bounding box, shrinks from 0.75 to
            // 0.45 and shifts from fire to gold.
            final double y = wearer.getBbHeight() * ease(t);
            g.softRing(feet.add(0.0, y, 0.0), DivineFxGeo.UP, 0.75 - 0.3 * t, 0.12,
                    FIRE.mix(GOLD, t).alpha(0.8f * a), 32);
        }
    }

    /** Divine landing: holy impact rings on the ground. */
    private static final class DivineLanding extends Effect {
        final Vec3 feet;
        final double size;

        DivineLanding(final ClientLevel level, final Vec3 feet, final double fallDistance) {
            super(18);
            // Feet are snapped to the ground found from 0.4 above, plus 0.03 so rings sit just
            // over the surface.
            this.feet = new Vec3(feet.x, groundY(level, feet.add(0.0, 0.4, 0.0)) + 0.03, feet.z);
            // Size grows 0.06 per block fallen within 1.2..4: a 20-block fall gives 2.4.
            this.size = Mth.clamp(1.2 + fallDistance * 0.06, 1.2, 4.0);
            for (int i = 0; i < 16; i++) {
                final double angle = RANDOM.nextDouble() * Math.PI * 2.0;
                final double speed = 0.04 + RANDOM.nextDouble() * 0.06;
                particle(level, i % 3 == 0 ? ParticleTypes.END_ROD : ParticleTypes.CLOUD,
                        this.feet.x, this.feet.y + 0.1, this.feet.z, Math.cos(angle) * speed,
                        0.02 + RANDOM.nextDouble() * 0.04, Math.sin(angle) * speed);
            }
            sound(level, this.feet, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5f, 1.8f);
            sound(level, this.feet, SoundEvents.PHANTOM_FLAP, 0.35f, 1.7f);
        }

        @Override
        void render(final DivineFxGeo g, final float partialTick) {
            final float t = this.t(partialTick) / this.life;
            final float a = 1.0f - t;
            // Outer ring, inner ring and disc finish expanding at two thirds, five sixths and half
            // of the life.
            g.softRing(this.feet, DivineFxGeo.UP, this.size * ease(t * 1.5), 0.25, HALO.alpha(0.8f * a), 40);
            g.softRing(this.feet, DivineFxGeo.UP, this.size * 0.6 * ease(t * 1.2), 0.18, GOLD.alpha(0.6f * a), 32);
            g.disc(this.feet, DivineFxGeo.UP, this.size * 0.5 * ease(t * 2.0), GOLD.alpha(0.2f * a), GOLD.alpha(0.0f), 24);
        }
    }

    // --------------------------------------------------------------------------------------
    // Smite
    // --------------------------------------------------------------------------------------

    /** Smite: a white column of light with a ground bloom. */
    private static final class Smite extends Effect {
        final Vec3 feet;
        final double height;

        Smite(final ClientLevel level, final Vec3 feet, final double height, final int enchantmentLevel) {
            super(16);
            this.feet = feet;
            // Height at least 1; particles number 12 plus 2 per level, up to 30, scattered up the
            // height and rising.
            this.height = Math.max(1.0, height);
            for (int i = 0; i < 12 + Math.min(18, enchantmentLevel * 2); i++) {
                particle(level, ParticleTypes.END_ROD, feet.x + spread(0.5),
                        feet.y + RANDOM.nextDouble() * this.height, feet.z + spread(0.5),
                        0.0, 0.06 + RANDOM.nextDouble() * 0.08, 0.0);
            }
            sound(level, feet, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.7f, 1.4f);
        }

        @Override
        void render(final DivineFxGeo g, final float partialTick) {
            final float t = this.t(partialTick);
            // Alpha rises linearly with age below two ticks, holds until tick 5 and fades to zero
            // by tick 16, the end of life.
            final float a = t < 2.0f ? t / 2.0f : fadeOut(t, 5.0f, 11.0f);
            // The beam reaches ten blocks above the given height.
            final double top = this.height + 10.0;
            // Radial falloff: a wide warm penumbra around a tight blinding
            // core, so the pillar reads as light from any distance.
            g.beam(this.feet, top, 0.80, HALO.alpha(0.55f * a), HALO.alpha(0.0f));
            g.beam(this.feet, top, 0.25, WHITE.alpha(0.9f * a), WHITE.alpha(0.1f * a));
            // Impact bloom expanding on the ground.
            final Vec3 ground = this.feet.add(0.0, 0.04, 0.0);
            g.softRing(ground, DivineFxGeo.UP, 0.9 + 0.4 * ease(t / 6.0), 0.15, GOLD.alpha(0.9f * a), 32);
            // Rotating cross of streaks on the ground.
            final double rot = t * 0.08;
            for (int i = 0; i < 4; i++) {
                final double angle = rot + i * Math.PI / 2.0;
                final Vec3 d = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
                g.streak(ground, ground.add(d.scale(1.3)), 0.08, 0.0, HALO.alpha(0.8f * a), HALO.alpha(0.0f));
            }
            g.flare(this.feet.add(0.0, this.height * 0.5, 0.0), this.height * 0.6, HALO.alpha(0.35f * a));
        }
    }

    /** Bane: rotating venom rings around the struck point. */
    private static final class Bane extends Effect {
        final Vec3 center;
        final double size;

        Bane(final ClientLevel level, final Vec3 center, final double width) {
            super(14);
            this.center = center;
            // Size is 0.9 of the given width plus 0.5, at least 0.8.
            this.size = Math.max(0.8, width * 0.9 + 0.5);
            for (int i = 0; i < 10; i++) {
                particle(level, i % 2 == 0 ? VENOM_DUST : ParticleTypes.WITCH,
                        center.x + spread(this.size * 0.5), center.y + spread(0.4),
                        center.z + spread(this.size * 0.5), 0.0, 0.03, 0.0);
            }
        }

        @Override
        void render(final DivineFxGeo g, final float partialTick) {
            final float t = this.t(partialTick) / this.life;
            final float a = 1.0f - t;
            final double r = this.size * ease(t * 2.0);
            // Two offset rotating rings woven around the struck point.
            for (int k = 0; k < 2; k++) {
                // The two rings are offset by 60 degrees and turn together by 1.2 radians over the
                // lifetime.
                final double rot = t * 1.2 + k * Math.PI / 3.0;
                final Vec3 u = new Vec3(Math.cos(rot), 0.0, Math.sin(rot));
                final Vec3 w = new Vec3(-Math.sin(rot), 0.0, Math.cos(rot));
                g.ringIn(this.center, u, w, r * 0.9, r, 3, VENOM.alpha(0.8f * a), VENOM.alpha(0.8f * a));
            }
            g.softRing(this.center, DivineFxGeo.UP, r * 1.05, 0.08, GOLD.alpha(0.6f * a), 32);
        }
    }

    /** A golden burst where bonus loot dropped. */
    private static final class LootBurst extends Effect {
        final Vec3 at;

        LootBurst(final ClientLevel level, final Vec3 at, final int bonus, final boolean block) {
            super(12);
            this.at = at;
            // Block drops start from 6 particles and other drops from 14, plus 3 per bonus up to
            // 20 more; the chime plays only for non-block drops.
            final int count = (block ? 6 : 14) + Math.min(20, bonus * 3);
            for (int i = 0; i < count; i++) {
                particle(level, RANDOM.nextInt(3) == 0 ? ParticleTypes.END_ROD
                                : RANDOM.nextBoolean() ? BIG_GOLD_DUST : ParticleTypes.WAX_ON,
                        at.x + spread(0.3), at.y + spread(0.3), at.z + spread(0.3),
                        spread(0.12), 0.05 + RANDOM.nextDouble() * 0.12, spread(0.12));
            }
            if (!block) {
                sound(level, at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.6f, 1.9f);
            }
        }

        @Override
        void render(final DivineFxGeo g, final float partialTick) {
            final float t = this.t(partialTick) / this.life;
            final float a = 1.0f - t;
            g.flare(this.at, 0.5 + 0.5 * t, GOLD.alpha(0.5f * a));
            g.star(this.at, 0.8 + 0.6 * t, 0.04, t, HALO.alpha(0.9f * a));
        }
    }

    // --------------------------------------------------------------------------------------
    // Channeling
    // --------------------------------------------------------------------------------------

    /**
     * Flickering fade for lightning: alternating bright and dim frames on top
     * of a linear fade-out, steady for the first two ticks.
     */
    private static float strobe(final int age, final float life) {
        // Life 13 and age 5 give a base of 1 − 5/13 ≈ 0.62 and, since 5 mod 4 = 1, a factor of
        // 0.55, about 0.34 in all; the flicker changes once per tick because it uses integer age.
        final float base = Mth.clamp(1.0f - age / life, 0.0f, 1.0f);
        return base * (age < 2 ? 1.0f : switch (age % 4) {
            case 0 -> 1.00f;
            case 1 -> 0.55f;
            case 2 -> 0.90f;
            default -> 0.35f;
        });
    }

    /** The bolt: forked jagged lightning from the hand to the target, re-drawn while it lives. */
    private static final class ChannelingBolt extends Effect {
        final Vec3 start;
        final Vec3 end;
        final Vec3 forward;
        final int level;
        final double radius;
        final double width;
        final boolean wall;
        final double length;
        Vec3[] trunk;
        final List<Vec3[]> forks = new ArrayList<>();

        ChannelingBolt(final ClientLevel clientLevel, final int playerId, final Vec3 eye,
                       final Vec3 end, final int level, final double radius, final int hints) {
            super(13);
            this.end = end;
            // The bolt runs from a hand point derived from the eye position to end.
            final Vec3 axis = end.subtract(eye);
            this.forward = axis.lengthSqr() < 1e-6 ? new Vec3(1.0, 0.0, 0.0) : axis.normalize();
            final Entity player = clientLevel.getEntity(playerId);
            // The sideways axis from forward crossed with up shifts the start toward the hand; a
            // vertical bolt has no usable cross product and falls back to +X.
            final Vec3 right = this.forward.cross(DivineFxGeo.UP);
            final Vec3 side = right.lengthSqr() < 1e-6 ? new Vec3(1.0, 0.0, 0.0) : right.normalize();
            // In first person the start sits further forward and less low so it stays in view.
            if (player != null && isLocalFirstPerson(player)) {
                this.start = eye.add(this.forward.scale(0.7)).add(side.scale(0.34))
                        .add(0.0, -0.24, 0.0);
            } else {
                this.start = eye.add(this.forward.scale(0.45)).add(side.scale(0.38))
                        .add(0.0, -0.38, 0.0);
            }
            this.level = Math.max(1, level);
            this.radius = Math.max(0.3, radius);
            // Width grows 0.085 per unit of radius from 0.05; bit 16 of hints marks a wall hit.
            this.width = 0.05 + this.radius * 0.085;
            this.wall = (hints >> 16 & 1) != 0;
            this.length = this.start.distanceTo(end);
            regenerate();
            // Sparks are scattered along the bolt every 1.4 blocks, starting 0.8 from the start.
            for (double d = 0.8; d < this.length; d += 1.4) {
                final Vec3 p = this.start.add(this.forward.scale(d));
                particle(clientLevel, ParticleTypes.ELECTRIC_SPARK,
                        p.x + spread(radius * 0.4), p.y + spread(radius * 0.4), p.z + spread(radius * 0.4),
                        spread(0.12), spread(0.12), spread(0.12));
            }
            // The end burst is 16 plus 4 per level, up to 46; against a wall the sparks are pushed
            // back along the bolt.
            final int burst = 16 + Math.min(30, this.level * 4);
            for (int i = 0; i < burst; i++) {
                final Vec3 v = new Vec3(spread(0.45), spread(0.45), spread(0.45))
                        .subtract(this.forward.scale(this.wall ? 0.25 : 0.0));
                particle(clientLevel, i % 3 == 0 ? ParticleTypes.END_ROD : ParticleTypes.ELECTRIC_SPARK,
                        end.x, end.y, end.z, v.x, v.y, v.z);
            }
            if (this.wall) {
                // Debris texture comes from the block 0.2 beyond the end point.
                final BlockState state = clientLevel.getBlockState(BlockPos.containing(end.add(this.forward.scale(0.2))));
                if (!state.isAir() && state.getRenderShape() != RenderShape.INVISIBLE) {
                    for (int i = 0; i < 14; i++) {
                        particle(clientLevel, new BlockParticleOption(ParticleTypes.BLOCK, state),
                                end.x, end.y, end.z,
                                spread(0.3) - this.forward.x * 0.2, RANDOM.nextDouble() * 0.3,
                                spread(0.3) - this.forward.z * 0.2);
                    }
                }
            }
            // The flash reaches 26 blocks from the end at 0.18 plus 0.06 per unit of radius,
            // capped at 0.42; shake is measured from the start within 10 blocks.
            addFlash(end, 26.0, (float) Math.min(0.42, 0.18 + this.radius * 0.06), 0xFFF1C2);
            addShake(this.start, 10.0, (float) Math.min(0.50, 0.18 + this.radius * 0.08));
        }

        private void regenerate() {
            // Each call uses a new generator seeded from the shared random source, so trunk and
            // forks come out different every time.
            final RandomSource random = RandomSource.create(ClientDivineEnchantFx.RANDOM.nextLong());
            // About one segment per 1.1 blocks within 6..44, so a 22-block bolt gets 20; jitter
            // grows with length by up to 1.1 and with radius.
            final int segments = (int) Mth.clamp(this.length / 1.1, 6.0, 44.0);
            final double jitter = 0.18 + Math.min(1.1, this.length * 0.025) + this.radius * 0.12;
            this.trunk = DivineFxGeo.jaggedPath(this.start, this.end, segments, jitter, random);
            this.forks.clear();
            // Fork count is 2 plus level plus one per 10 blocks, capped at 9.
            final int count = Math.min(9, 2 + this.level + (int) (this.length / 10.0));
            for (int i = 0; i < count; i++) {
                // Forks start at an interior trunk point, not the first, and lean forward because
                // a 0.6..1.2 forward part is added to a unit sideways vector before normalizing.
                final int from = 1 + random.nextInt(Math.max(1, this.trunk.length - 2));
                final Vec3 base = this.trunk[from];
                final Vec3[] b = DivineFxGeo.basis(this.forward);
                final double angle = random.nextDouble() * Math.PI * 2.0;
                final Vec3 out = this.forward.scale(0.6 + random.nextDouble() * 0.6)
                        .add(b[0].scale(Math.cos(angle)))
                        .add(b[1].scale(Math.sin(angle))).normalize();
                final double length = 1.2 + random.nextDouble() * (1.5 + this.radius * 1.3);
                this.forks.add(DivineFxGeo.jaggedPath(base, base.add(out.scale(length)),
                        4, 0.25 + this.radius * 0.08, random));
            }
        }

        @Override
        void onTick(final ClientLevel level) {
            // New paths on ages 2, 4, 6 and 8 make the bolt crackle; after that it keeps its last
            // shape while fading.
            if (this.age % 2 == 0 && this.age < 9) {
                regenerate();
            }
        }

        @Override
        void render(final DivineFxGeo g, final float partialTick) {
            final float t = t(partialTick);
            final float a = strobe(this.age, this.life);
            if (a <= 0.004f) {
                return;
            }
            // Haze holds until tick 1 and is gone by tick 7; trunk and forks are drawn only below
            // ten ticks, while flares fade over eight.
            final float haze = fadeOut(t, 1.0f, 6.0f);
            if (haze > 0.0f) {
                g.streak(this.start, this.end, this.radius * 0.9, this.radius * 1.1,
                        GOLD.alpha(0.10f * haze), GOLD.alpha(0.08f * haze));
            }
            if (t < 10.0f) {
                g.lightning(this.trunk, this.trunk.length, this.width,
                        WHITE.alpha(0.95f * a), GOLD.alpha(0.42f * a));
                for (final Vec3[] fork : this.forks) {
                    g.lightning(fork, fork.length, this.width * 0.45,
                            HALO.alpha(0.80f * a), GOLD.alpha(0.30f * a));
                }
            }
            final float flare = fadeOut(t, 0.0f, 8.0f);
            g.flare(this.start, 0.35 + this.radius * 0.25, HALO.alpha(0.7f * flare));
            g.flare(this.end, 1.1 + this.radius * 0.9, GOLD.alpha(0.55f * flare));
            g.flare(this.end, 0.5 + this.radius * 0.35, WHITE.alpha(0.85f * flare));
            g.star(this.end, 1.6 + this.radius * 1.2, 0.06, t * 0.1, WHITE.alpha(0.8f * flare));
            // Against a wall the end ring faces along the bolt and sits 0.05 in front of the hit;
            // otherwise it lies flat.
            final Vec3 ringNormal = this.wall ? this.forward : DivineFxGeo.UP;
            g.softRing(this.end.subtract(this.forward.scale(this.wall ? 0.05 : 0.0)), ringNormal,
                    (0.6 + this.radius * 1.4) * ease(t / 6.0), 0.25 + this.radius * 0.1,
                    HALO.alpha(0.8f * flare), 40);
        }
    }

    /** Weak/dry zap: one short jagged seam between two points. */
    private static final class ChannelingArc extends Effect {
        final Vec3 from;
        final Vec3 to;
        final int level;
        Vec3[] path;

        ChannelingArc(final ClientLevel clientLevel, final Vec3 from, final Vec3 to, final int level) {
            super(9);
            this.from = from;
            this.to = to;
            this.level = Math.max(1, level);
            regenerate();
            // Sparks every 1.2 blocks from 0.6 along the arc; dividing by at least 0.1 avoids a
            // zero divisor for coincident endpoints.
            final double length = from.distanceTo(to);
            for (double d = 0.6; d < length; d += 1.2) {
                final Vec3 p = from.add(to.subtract(from).scale(d / Math.max(0.1, length)));
                particle(clientLevel, ParticleTypes.ELECTRIC_SPARK, p.x, p.y, p.z,
                        spread(0.08), spread(0.08), spread(0.08));
            }
        }

        private void regenerate() {
            final double length = Math.max(0.5, this.from.distanceTo(this.to));
            // About one segment per 0.8 blocks within 4..18, with jitter 0.25 plus 0.04 per block;
            // length is floored at 0.5.
            this.path = DivineFxGeo.jaggedPath(this.from, this.to, (int) Mth.clamp(length / 0.8, 4.0, 18.0),
                    0.25 + length * 0.04, RandomSource.create(ClientDivineEnchantFx.RANDOM.nextLong()));
        }

        @Override
        void onTick(final ClientLevel level) {
            // A new path on every even age through the nine-tick life.
            if (this.age % 2 == 0) {
                regenerate();
            }
        }

        @Override
        void render(final DivineFxGeo g, final float partialTick) {
            final float a = strobe(this.age, this.life);
            if (a <= 0.004f) {
                return;
            }
            // Width grows 0.006 per level from 0.045, with at most 0.08 added.
            final double width = 0.045 + Math.min(0.08, this.level * 0.006);
            g.lightning(this.path, this.path.length, width, WHITE.alpha(0.9f * a), GOLD.alpha(0.38f * a));
            g.flare(this.from, 0.45, HALO.alpha(0.5f * a));
            g.flare(this.to, 0.7, GOLD.alpha(0.55f * a));
        }
    }

    /** Small lightning arcs crawling over a shocked entity. */
    private static final class ChannelingShock extends Effect {
        final int entityId;
        final Vec3 feet;
        final double height;
        final int level;
        /**
         * Seed for the arcs drawn this tick; renewed every tick, so all frames within one tick
         * show the same arcs and the next tick shows new ones.
         */
        long seed;

        ChannelingShock(final ClientLevel clientLevel, final int entityId, final Vec3 feet,
                        final int level, final double height) {
            super(12);
            this.entityId = entityId;
            this.feet = feet;
            // Height clamped to 0.3..8 and used only once the entity no longer resolves.
            this.height = Mth.clamp(height, 0.3, 8.0);
            this.level = Math.max(1, level);
            this.seed = RANDOM.nextLong();
            final Vec3 c = feet.add(0.0, this.height * 0.5, 0.0);
            for (int i = 0; i < 10; i++) {
                particle(clientLevel, ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z,
                        spread(0.35), spread(0.35), spread(0.35));
            }
        }

        private Entity entity() {
            final ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
            return level == null ? null : level.getEntity(this.entityId);
        }

        @Override
        void onTick(final ClientLevel level) {
            this.seed = RANDOM.nextLong();
            final Entity entity = level.getEntity(this.entityId);
            // Sparks over the bounding box run for the first nine ticks while the entity resolves.
            if (entity == null || this.age > 9) {
                return;
            }
            final AABB box = entity.getBoundingBox();
            for (int i = 0; i < 2; i++) {
                particle(level, ParticleTypes.ELECTRIC_SPARK,
                        Mth.lerp(RANDOM.nextDouble(), box.minX, box.maxX),
                        Mth.lerp(RANDOM.nextDouble(), box.minY, box.maxY),
                        Mth.lerp(RANDOM.nextDouble(), box.minZ, box.maxZ),
                        spread(0.05), 0.05, spread(0.05));
            }
        }

        @Override
        void render(final DivineFxGeo g, final float partialTick) {
            final Entity entity = entity();
            final float a = strobe(this.age, this.life);
            if (a <= 0.004f) {
                return;
            }
            // Follows the entity while it resolves, otherwise the stored feet and height with a
            // fixed 0.4 width.
            final Vec3 base = entity != null ? entity.getPosition(partialTick) : this.feet;
            final double h = entity != null ? entity.getBbHeight() : this.height;
            final double w = entity != null ? Math.max(0.30, entity.getBbWidth() * 0.60) : 0.40;
            final Vec3 c = base.add(0.0, h * 0.5, 0.0);
            final RandomSource rng = RandomSource.create(this.seed);
            // Arc count is 2 plus half the level, capped at 5, so level 4 gives 4; each arc joins
            // two random points within the body.
            for (int i = 0, arcs = 2 + Math.min(3, this.level / 2); i < arcs; i++) {
                final Vec3 p0 = base.add(rspread(rng, w), rng.nextDouble() * h, rspread(rng, w));
                final Vec3 p1 = base.add(rspread(rng, w), rng.nextDouble() * h, rspread(rng, w));
                final Vec3[] path = DivineFxGeo.jaggedPath(p0, p1, 5, 0.18, rng);
                g.lightning(path, path.length, 0.030, WHITE.alpha(0.85f * a), GOLD.alpha(0.35f * a));
            }
            g.flare(c, 0.50 + h * 0.35, GOLD.alpha(0.35f * a));
            g.softRing(base.add(0.0, 0.05, 0.0), DivineFxGeo.UP,
                    w + 0.40 * ease(t(partialTick) / 6.0), 0.12, HALO.alpha(0.6f * a), 24);
        }

        private static double rspread(final RandomSource rng, final double amount) {
            // Same as spread but drawn from the given generator, so the arcs reproduce exactly
            // from the seed.
            return (rng.nextDouble() - 0.5) * 2.0 * amount;
        }
    }
}
