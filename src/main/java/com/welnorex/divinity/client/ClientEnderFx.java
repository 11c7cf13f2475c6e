/*
 * Draws and plays the client-side effects of the ancient giant enderman fight. Server packets
 * enter through handle, which either fires a one-off burst at once or queues an Effect object.
 * Queued effects merge into the live list at each client tick, where they advance, spawn particles
 * and raise shared screen state. Each frame onRenderLevel draws every live effect in five passes
 * (models, void, shade, glow, light), each through its own budgeted Geo writer. Flash, darkness,
 * shake, the stasis shader, ghosts, the particle budget and a per-tick surface-height cache are
 * shared static state; the tick eases them and the GUI, fog and render handlers read them. Any
 * change of level clears all of it.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.entity.AncientGiantEndermanEntity;
import com.welnorex.divinity.entity.client.AncientGiantEndermanRenderer;
import com.welnorex.divinity.network.AncientEnderFxPayload;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.EndermanModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Vector3f;

/**
 * Client-side visuals and sounds for the ancient giant enderman fight, driven by
 * {@link AncientEnderFxPayload} packets from the server.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientEnderFx {
    /** Blocks per tick at which distant sounds are delayed. */
    private static final double SOUND_SPEED = 17.0;
    /**
     * Post-effect loaded by startStasis only for a player standing inside the stasis radius;
     * restoreShader and forget unload it again through checkEntityPostEffect.
     */
    private static final ResourceLocation INVERT = ResourceLocation.withDefaultNamespace("shaders/post/invert.json");
    /**
     * Dust options are an RGB colour in 0..1 followed by the particle scale. They are
     * package-private, so other classes in this package may spawn the same palette.
     */
    static final DustParticleOptions VIOLET = new DustParticleOptions(new Vector3f(0.6f, 0.15f, 0.95f), 2.5f);
    static final DustParticleOptions VIOLET_SMALL = new DustParticleOptions(new Vector3f(0.75f, 0.35f, 1.0f), 1.2f);
    static final DustParticleOptions MAGENTA = new DustParticleOptions(new Vector3f(1.0f, 0.3f, 0.85f), 2.0f);
    static final DustParticleOptions VOID = new DustParticleOptions(new Vector3f(0.02f, 0.0f, 0.05f), 4.0f);
    static final DustParticleOptions STARLIGHT = new DustParticleOptions(new Vector3f(0.92f, 0.88f, 1.0f), 1.6f);
    /**
     * Glow colours start at full alpha; callers scale them per draw with alpha(k), which clamps
     * the product into 0..1.
     */
    static final Rgba GLOW_VIOLET = new Rgba(0.55f, 0.18f, 1.0f, 1.0f);
    static final Rgba GLOW_MAGENTA = new Rgba(1.0f, 0.35f, 0.9f, 1.0f);
    static final Rgba GLOW_WHITE = new Rgba(1.0f, 0.94f, 1.0f, 1.0f);
    static final Rgba GLOW_PALE = new Rgba(0.8f, 0.75f, 1.0f, 1.0f);
    /**
     * Additive triangle layer: lightning transparency adds colour, and the write mask keeps these
     * triangles out of the depth buffer. The two false flags are crumbling and sort-on-upload, so
     * triangles are not depth-sorted, which additive blending does not need.
     */
    private static final RenderType LIGHT = ShaderPackFx.effect(RenderType.create("divinity_ender_light",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLES, 1536, false, false,
            RenderType.CompositeState.builder().setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
            .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
            .setWriteMaskState(RenderStateShard.COLOR_WRITE).createCompositeState(false)));
    /**
     * Translucent layer in QUADS mode; its Geo is built with quads=true so every triangle gets a
     * repeated fourth vertex. Sort-on-upload is on here because translucent blending depends on
     * draw order.
     */
    private static final RenderType SHADE = ShaderPackFx.effect(RenderType.create("divinity_ender_shade",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, true,
            RenderType.CompositeState.builder().setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
            .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
            .setWriteMaskState(RenderStateShard.COLOR_WRITE).createCompositeState(false)));
    // Triangle budgets per render layer and frame.
    private static final int VOID_BUDGET = 24000;
    private static final int SHADE_BUDGET = 36000;
    private static final int GLOW_BUDGET = 60000;
    /**
     * split spends one unit per triangle, even when it writes both windings. In the void pass
     * voidQuadD spends one unit per double-sided quad, so VOID_BUDGET counts quads rather than
     * triangles.
     */
    private static final int LIGHT_BUDGET = 90000;

    /** Effects that are alive and ticking. */
    private static final List<Effect> EFFECTS = new ArrayList<>();
    /** Appended while effects tick; merged separately so iteration is never invalidated. */
    private static final List<Effect> ADDED = new ArrayList<>();
    /** Fading afterimages left where the giant teleported away from. */
    private static final List<Ghost> GHOSTS = new ArrayList<>();

    /**
     * One random source shared by every effect and helper; it is only used for visual scatter, so
     * its sequence does not matter.
     */
    static final RandomSource RANDOM = RandomSource.create();

    /**
     * Strength of the full-screen white overlay, 0..1. Sources raise it with max, and it decays by
     * 0.86 each tick: from 1.0 it falls under the 0.004 cut-off after about 37 ticks.
     */
    private static float flash;
    /** How dark it currently is. Eased — darkness never snaps. */
    private static float dark;
    /** Where the darkness wants to be this tick; reset to the ambient floor every tick. */
    private static float darkGoal;
    /** The darkness floor set from outside while a fight goes on. */
    private static float ambientDark;

    /**
     * Camera shake, 0..1.5 when set through shakeAtLeast, read through currentShake. It decays by
     * 0.94 per tick, so from 1.5 it takes about 100 ticks to reach the 0.003 cut-off.
     */
    private static float shake;

    /** Client ticks left on the freeze, and whether the inversion shader is still loaded. */
    private static int stasisTicks;
    /**
     * Set only after INVERT is loaded, so the shader is unloaded at most once; restoreShader and
     * forget test and clear it.
     */
    private static boolean stasisShader;

    /**
     * Baked on first use and then shared; ghostModel re-poses it on each call.
     */
    private static EndermanModel<LivingEntity> ghostModel;
    /**
     * The level the current effects belong to. Any other instance makes checkLevel drop
     * everything, and onRenderLevel draws nothing until a tick or packet has adopted the new
     * level.
     */
    private static ClientLevel lastLevel;

    /** Particle sources allowed while effects tick, and afterwards for packet bursts. */
    private static final int TICK_PARTICLES = 720;
    private static final int BURST_PARTICLES = 520;
    /**
     * Only spendParticle draws from this. onClientTick sets it to the tick allowance before
     * effects tick and to the burst allowance afterwards, so packet bursts between ticks share a
     * smaller pool. With DECREASED particles that is 360, then 260.
     */
    private static int particleBudget = BURST_PARTICLES;

    /**
     * 8192 is 2^13 slots, matching the 13 bits left after the hash shift in surface. The table is
     * direct-mapped: two columns hashing to one slot evict each other.
     */
    private static final int SURFACE_CACHE = 8192;
    /**
     * Packed column key per slot; a hit must match both this and the stamp.
     */
    private static final long[] SURFACE_KEY = new long[SURFACE_CACHE];
    /**
     * A slot is valid only while its stamp equals surfaceStamp; bumping that one counter empties
     * the whole cache without touching the arrays.
     */
    private static final int[] SURFACE_STAMP = new int[SURFACE_CACHE];
    /** May hold NaN where no surface was found; that answer is cached too. */
    private static final double[] SURFACE_Y = new double[SURFACE_CACHE];
    /** Bumped every tick, invalidating all cached surface heights at once. */
    private static int surfaceStamp = 1;

    /**
     * Not instantiable; all state is static and driven by the event bus and handle.
     */
    private ClientEnderFx() {}

    /**
     * Dispatches one packet by kind. a and b are positions, while f1 and f2 mean different things
     * per kind (tick counts, radii, yaw, a strike flag). Counts are clamped with Math.max(1, (int)
     * f) so no effect ever divides by a zero life: f1 = 0.4 truncates to 0 and becomes 1.
     */
    public static void handle(AncientEnderFxPayload p) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // With no world loaded the packet is dropped and nothing is queued.
        if (level == null) return;
        // Must run before any add so a packet that arrives first in a new world clears the old
        // world's effects rather than joining them.
        checkLevel(level);
        Vec3 a = p.a();
        Vec3 b = p.b();
        float f1 = p.f1();
        float f2 = p.f2();
        switch (p.kind()) {
            case AncientEnderFxPayload.KIND_BLINK_OUT -> blinkOut(level, a, f1);
            // f1 is the number of ticks until the giant arrives; the mark shrinks over exactly
            // that span.
            case AncientEnderFxPayload.KIND_BLINK_MARK -> add(new BlinkMark(a, Math.max(1, (int) f1)));
            case AncientEnderFxPayload.KIND_BLINK_IN -> blinkIn(level, a, f1 > 0.5f);
            case AncientEnderFxPayload.KIND_VOID_BLAST -> add(new VoidBlast(a, f1));
            // f1 is the opening time and f2 the extra charging delay; the delay is not clamped, so
            // 0 makes the rift finish the tick it is fully open.
            case AncientEnderFxPayload.KIND_RIFT -> add(new Rift(level, a, b, Math.max(1, (int) f1), (int) f2));
            case AncientEnderFxPayload.KIND_RIFT_ERUPT -> riftErupt(level, a, b);
            case AncientEnderFxPayload.KIND_METEOR -> add(new Meteor(a, b, Math.max(1, (int) f1), f2));
            case AncientEnderFxPayload.KIND_DARKEN -> {
                // Darkness packets further than 220 blocks from the camera are ignored, so a
                // distant fight does not dim this screen.
                if (camera().distanceTo(a) < 220.0) add(new Darken(Math.max(1, (int) f1), f2));
            }
            // f1 is the lift radius and f2 its duration in ticks.
            case AncientEnderFxPayload.KIND_GRAVITY_LIFT -> add(new GravityLift(a, f1, Math.max(1, (int) f2)));
            case AncientEnderFxPayload.KIND_GRAVITY_CRUSH -> gravityCrush(level, a, f1);
            case AncientEnderFxPayload.KIND_SINGULARITY_FORM -> add(new SingularityForm(a, b, Math.max(1, (int) f1), Math.max(1, (int) f2)));
            case AncientEnderFxPayload.KIND_SINGULARITY -> add(new Singularity(a, Math.max(1, (int) f1), f2));
            case AncientEnderFxPayload.KIND_COLLAPSE -> add(new Collapse(a, f1));
            // f1 is the freeze length in ticks and f2 the radius that decides whether this player
            // is caught.
            case AncientEnderFxPayload.KIND_STASIS -> startStasis(level, a, Math.max(1, (int) f1), f2);
            case AncientEnderFxPayload.KIND_STASIS_END -> endStasis(level, a);
            // b is a per-tick velocity, not an end point; f1 is the hover delay (0 is allowed) and
            // f2 the flying life.
            case AncientEnderFxPayload.KIND_LANCE -> add(new Lance(a, b, (int) f1, Math.max(1, (int) f2)));
            // f1 is the final radius and f2 the growth per tick; 0.6 is the shake given when the
            // ring passes under the camera.
            case AncientEnderFxPayload.KIND_SHOCKWAVE -> add(new Ring(a, f1, f2, 0.6f));
            case AncientEnderFxPayload.KIND_AWAKEN -> awaken(level, a, (int) f1);
            case AncientEnderFxPayload.KIND_SKY_RIFT -> add(new SkyRift(a, f1, Math.max(1, (int) f2)));
            case AncientEnderFxPayload.KIND_PORTAL -> add(new MinionPortal(a));
            case AncientEnderFxPayload.KIND_SWIPE -> add(new SwipeTrail(a, f1, f2));
            // The giant's entity id lets the beam follow its eyes every frame instead of using a
            // fixed origin.
            case AncientEnderFxPayload.KIND_BEAM -> add(new Beam(p.id(), a, b, Math.max(1, (int) f1)));
            case AncientEnderFxPayload.KIND_DEATH -> add(new Death(a));
            // The dive trail also tracks the giant by id; b is passed on but the trail only keeps
            // the start point.
            case AncientEnderFxPayload.KIND_DIVE -> add(new DiveTrail(p.id(), a, b, Math.max(1, (int) f1)));
            // Kinds in the colossus range are delegated; any other unknown kind is dropped without
            // effect.
            default -> {
                // The colossus's kinds are handled in their own class.
                if (p.kind() >= AncientEnderFxPayload.KIND_COLOSSUS_BLINK_OUT && p.kind() <= AncientEnderFxPayload.KIND_COLOSSUS_SUMMON) {
                    ClientEnderColossusFx.handle(level, p);
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------
    //  Language the effects agree on
    // --------------------------------------------------------------------------------------

    static void shakeAtLeast(float amount) {
        // The finite check matters because Math.max with NaN returns NaN, which would then stick
        // in the shared field. Larger values are capped at 1.5, and a lower value never reduces
        // the current shake.
        if (Float.isFinite(amount)) shake = Math.max(shake, Math.min(1.5f, amount));
    }

    static void flashAtLeast(float amount) {
        // Same rule as shakeAtLeast, with the flash capped at 1.
        if (Float.isFinite(amount)) flash = Math.max(flash, Math.min(1f, amount));
    }

    static void darkAtLeast(float level) {
        // darkGoal is reset to the ambient floor at the start of every tick, so a caller must
        // repeat this on each tick it wants the darkness held.
        if (Float.isFinite(level)) darkGoal = Math.max(darkGoal, Math.min(1f, level));
    }

    /**
     * Shortens every running Darken so that it fades out within the given number of ticks,
     * instead of dropping the darkness at once.
     */
    static void easeDarkness(int ticks) {
        // Both lists are scanned so a Darken queued this tick but not yet merged is shortened too.
        // Math.min never lengthens one. Example: age 40, total 200, ticks 10 gives total 50, so
        // the out-ramp (total − age)/25 drops to 0.4 at once and reaches 0 ten ticks later, while
        // the eased dark value softens the step.
        for (List<Effect> list : List.of(EFFECTS, ADDED)) {
            for (Effect e : list) {
                if (e instanceof Darken darken) {
                    darken.total = Math.min(darken.total, darken.age + Math.max(1, ticks));
                }
            }
        }
    }

    /**
     * Returns false once the shared pool is empty; a caller should stop emitting for the rest of
     * that tick.
     */
    static boolean spendParticle() {
        if (particleBudget <= 0) return false;
        particleBudget--;
        return true;
    }

    /** Scales the particle budget with the particles setting. */
    private static float particleScale() {
        ParticleStatus status = Minecraft.getInstance().options.particles().get();
        // ALL keeps the full budget, DECREASED halves it and the remaining setting keeps a fifth.
        return status == ParticleStatus.ALL ? 1f : status == ParticleStatus.DECREASED ? 0.5f : 0.2f;
    }

    /** Follows the vanilla screen effect and lightning flash settings. */
    static float flashScale() {
        Options o = Minecraft.getInstance().options;
        // Screen-effect slider times 0.35 when lightning flashes are hidden, clamped to 0..1: a
        // slider of 0.8 with flashes hidden gives 0.28.
        return Mth.clamp((float) (double) o.screenEffectScale().get()
                * (o.hideLightningFlash().get() ? 0.35f : 1f), 0f, 1f);
    }

    static boolean flashesReduced() {
        // With the default slider at 1.0, hiding lightning flashes alone gives 0.35, which counts
        // as reduced.
        return flashScale() < 0.9f;
    }

    /** The vanilla darkness effect slider. */
    static float darkScale() {
        // Multiplies every darkness overlay and fog change, so a slider at 0 turns them off
        // entirely.
        return Mth.clamp((float) (double) Minecraft.getInstance().options.darknessEffectScale().get(), 0f, 1f);
    }

    private static void checkLevel(ClientLevel level) {
        // Compared by identity, so a new ClientLevel for the same dimension still counts as a
        // change.
        if (level == lastLevel) return;
        forget();
        lastLevel = level;
    }

    /**
     * Returns every piece of shared state to its start. The stasis shader is cleared by passing a
     * null camera entity, the surface cache is invalidated by a stamp bump because its heights
     * belong to the old world, and the particle pool is refilled.
     */
    private static void forget() {
        EFFECTS.clear();
        ADDED.clear();
        GHOSTS.clear();
        BehemothVomitFx.forget();
        flash = 0f;
        dark = 0f;
        darkGoal = 0f;
        ambientDark = 0f;
        shake = 0f;
        stasisTicks = 0;
        if (stasisShader) {
            stasisShader = false;
            Minecraft.getInstance().gameRenderer.checkEntityPostEffect(null);
        }
        ClientEnderColossusFx.clear();
        surfaceStamp++;
        particleBudget = BURST_PARTICLES;
    }

    /** True when the camera's view is already limited by fluid, blindness or darkness. */
    static boolean ownVision(Camera camera) {
        // Any fluid fog at the camera counts, as do the blindness and darkness effects on a living
        // camera entity; a non-living camera entity is only checked for fluid.
        if (camera.getFluidInCamera() != FogType.NONE) return true;
        if (!(camera.getEntity() instanceof LivingEntity living)) return false;
        return living.hasEffect(MobEffects.BLINDNESS) || living.hasEffect(MobEffects.DARKNESS);
    }

    /**
     * Raw shake value; the reader applies it to the camera.
     */
    public static float currentShake() {
        return shake;
    }

    /**
     * Stored as is and copied into darkGoal at the start of every tick until changed; forget sets
     * it back to 0, and the GUI and fog handlers clamp dark before use.
     */
    public static void setAmbientDarkness(float amount) {
        ambientDark = amount;
    }

    /** One thin violet ring rising over a field. */
    public static void fieldPulse(Vec3 center, double radius) {
        // Queued like any other effect, so the ring first ticks on the next client tick.
        add(new RisingRing(center, radius));
    }

    /**
     * Lives exactly 50 ticks and draws only in the glow pass.
     */
    private static final class RisingRing implements Effect {
        private final Vec3 center;
        private final double radius;
        private int age;

        private RisingRing(Vec3 center, double radius) {
            this.center = center;
            this.radius = radius;
        }

        @Override
        public boolean tick(ClientLevel level) {
            // Finishes on the 50th tick, so age + partialTick stays below 50 while it renders.
            return ++age >= 50;
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            // At age 25, f is 0.5: the alpha peaks at sin(π/2)·0.28 = 0.28, the ring sits 4.7
            // blocks above the centre and its radius is 96% of the start.
            float f = (age + partialTick) / 50f;
            // Rises and narrows slightly, fading in and out over its life.
            float a = Mth.sin(f * Mth.PI) * 0.28f;
            g.softRing(center.add(0, 0.2 + f * 9.0, 0), Geo.UP, radius * (1.0 - 0.08 * f), 0.8,
                    GLOW_VIOLET.alpha(a), 72);
        }
    }

    /**
     * Always queues into ADDED rather than EFFECTS, so calls from packets, renderers or ticking
     * effects never change the list being iterated.
     */
    static void add(Effect effect) {
        ADDED.add(effect);
    }

    // --------------------------------------------------------------------------------------
    //  Ticking
    // --------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Order in this method matters: adopt the level, reset the per-tick goals, tick effects,
        // then ease the shared values from the goals they raised.
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Leaving a world clears everything once; lastLevel set to null stops this repeating on
        // every later tick.
        if (level == null) {
            if (lastLevel != null) {
                forget();
                lastLevel = null;
            }
            return;
        }
        checkLevel(level);
        // While paused nothing ticks or decays, but onRenderLevel still draws the frozen effects.
        if (mc.isPaused()) return;

        // Starts each tick from the ambient floor; Darken, Singularity, Death and darkAtLeast then
        // raise it with max while they tick.
        darkGoal = ambientDark;
        // A new stamp empties the surface cache each tick, so heights are reused within a tick and
        // terrain changes show one tick later.
        surfaceStamp++;
        // The larger allowance is live while effects tick.
        particleBudget = (int) (TICK_PARTICLES * particleScale());
        ClientEnderColossusFx.startTick(level);

        // Effects queued since the last tick join before ticking, so each gets its first tick
        // here.
        EFFECTS.addAll(ADDED);
        ADDED.clear();
        // Removal goes through the iterator because removing from the list inside a for-each would
        // throw.
        Iterator<Effect> it = EFFECTS.iterator();
        while (it.hasNext()) {
            if (it.next().tick(level)) it.remove();
        }
        // Anything a ticking effect handed us starts this tick.
        EFFECTS.addAll(ADDED);
        // Effects queued during the loop join now but first tick on the next tick; they are still
        // drawn in the frames before it.
        ADDED.clear();
        // Ghost ages advance here, not in rendering, so their fade follows game time; each is
        // dropped when its age reaches its life.
        GHOSTS.removeIf(ghost -> ++ghost.age >= ghost.life);
        // From here until the next tick, packet handlers share the smaller burst allowance.
        particleBudget = (int) (BURST_PARTICLES * particleScale());

        // Darkness comes in faster than it leaves.
        dark += (darkGoal - dark) * (darkGoal > dark ? 0.12f : 0.05f);
        // The ease closes 12% of the gap per tick while rising and 5% while falling: from 0 toward
        // 0.8 the first tick gives 0.096, and falling from 0.8 to 0 takes about 109 ticks to pass
        // 0.003. The snap needs a goal of 0 or less, so a tiny positive goal keeps easing.
        if (dark < 0.003f && darkGoal <= 0f) dark = 0f;

        // From a full flash this reaches the cut-off in about 37 ticks.
        flash *= 0.86f;
        if (flash < 0.004f) flash = 0f;

        // From 1.5 this reaches the cut-off in about 100 ticks.
        shake *= 0.94f;
        if (shake < 0.003f) shake = 0f;

        // The countdown restores the shader when it reaches zero; endStasis can zero it early, in
        // which case this line does nothing.
        if (stasisTicks > 0 && --stasisTicks == 0) restoreShader();
    }

    /**
     * Paints the darkness and the white flash over the world before the GUI draws, so the hotbar
     * and chat stay readable.
     */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Pre event) {
        // Clamped because ambient darkness is stored unclamped, then scaled by the player's
        // darkness slider.
        float darkness = Mth.clamp(dark, 0f, 1f) * darkScale();
        float bloom = Mth.clamp(flash, 0f, 1f) * flashScale();
        // Skips all drawing when both layers are negligible.
        if (darkness <= 0.003f && bloom <= 0.003f) return;

        GuiGraphics gfx = event.getGuiGraphics();
        int w = gfx.guiWidth();
        int h = gfx.guiHeight();

        if (darkness > 0.003f) {
            // Alpha goes into the top byte and is ORed onto a fixed RGB; at full darkness 0.5·255
            // gives alpha 127, so the screen never goes fully black.
            int deep = (int) (darkness * 0.5f * 255f) << 24 | 0x0a0016;
            gfx.fill(0, 0, w, h, deep);
            // A vignette that closes in, rather than a flat tint.
            int shut = Math.max(8, h / 5);
            int edge = (int) (darkness * 0.5f * 255f) << 24 | 0x050010;
            // The second colour has a zero alpha byte, so each band fades from the edge colour at
            // the screen border to clear toward the middle.
            gfx.fillGradient(0, 0, w, shut, edge, 0x050010);
            gfx.fillGradient(0, h - shut, w, h, 0x050010, edge);
        }

        if (bloom > 0.003f) {
            // Full-screen flash; alpha is the scaled bloom times 255 over a fixed RGB.
            int white = (int) (bloom * 255f) << 24 | 0xeadcff;
            gfx.fill(0, 0, w, h, white);
        }
    }

    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        // Leaves fog colour alone when the view is already limited, so underwater or blindness fog
        // keeps its vanilla look.
        if (dark <= 0.003f || ownVision(event.getCamera())) return;
        // At most 85% of the way toward the fixed colour (0.04, 0, 0.08), scaled by the darkness
        // slider.
        float depth = Mth.clamp(dark, 0f, 1f) * 0.85f * darkScale();
        event.setRed(Mth.lerp(depth, event.getRed(), 0.04f));
        event.setGreen(Mth.lerp(depth, event.getGreen(), 0.0f));
        event.setBlue(Mth.lerp(depth, event.getBlue(), 0.08f));
    }

    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        // Only changes the plain atmospheric fog; fluid fog and effect-limited vision keep vanilla
        // distances.
        if (dark <= 0.003f || event.getType() != FogType.NONE || ownVision(event.getCamera())) return;

        float depth = Mth.clamp(dark, 0f, 1f) * darkScale();
        if (depth <= 0.003f) return;

        float far = event.getFarPlaneDistance();
        float near = event.getNearPlaneDistance();
        // Moves the far plane up to 60% of the way toward max(48, 30% of far), and Math.min means
        // it can only come closer. Example: far 256 at depth 1 targets 76.8, giving 256 +
        // 0.6·(76.8 − 256) ≈ 148.5.
        event.setFarPlaneDistance(Math.min(far, Mth.lerp(depth * 0.6f, far, Math.max(48f, far * 0.3f))));
        // The near plane moves toward 0 by the same share, which thickens the fog close to the
        // camera.
        event.setNearPlaneDistance(Math.min(near, Mth.lerp(depth * 0.6f, near, 0f)));
        // NeoForge applies changed fog distances only when this event is cancelled.
        event.setCanceled(true);
    }

    // --------------------------------------------------------------------------------------
    //  Rendering
    // --------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Draws once per frame after particles, so effects layer over the world and vanilla
        // particles.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Until a tick or packet has adopted a new level, the old world's effects must not draw in
        // it.
        if (level == null || level != lastLevel) return;

        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Camera cam = mc.gameRenderer.getMainCamera();
        Vec3 camera = cam.getPosition();
        // Camera axes copied into Vec3 for Geo; only the left vector is kept there, as a fallback
        // for billboards seen from straight above or below.
        Vector3f leftF = cam.getLeftVector();
        Vector3f upF = cam.getUpVector();
        Vec3 left = new Vec3(leftF.x(), leftF.y(), leftF.z());
        Vec3 up = new Vec3(upF.x(), upF.y(), upF.z());
        // Geo compresses anything beyond this depth to just inside it, so distant effects are not
        // clipped by the far plane.
        double depthFar = mc.gameRenderer.getDepthFar();

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        // Only fade with the fog when the player's own view is restricted.
        boolean restricted = ownVision(cam);
        // Without restricted vision both bounds are infinite, which Geo turns into "no fog fade".
        double fogStart = restricted ? RenderSystem.getShaderFogStart() : Double.POSITIVE_INFINITY;
        double fogEnd = restricted ? RenderSystem.getShaderFogEnd() : Double.POSITIVE_INFINITY;

        // Ghosts end their own batch before any Geo pass starts.
        if (!GHOSTS.isEmpty()) renderGhosts(buffers, camera, partialTick);

        // Giants within a 160-block box around the camera, used only for the levitation rings.
        List<AncientGiantEndermanEntity> giants = level.getEntitiesOfClass(AncientGiantEndermanEntity.class,
                new AABB(camera, camera).inflate(160.0), Entity::isAlive);
        // With nothing to draw, only the colossus ghosts render and the five passes are skipped.
        if (EFFECTS.isEmpty() && giants.isEmpty() && !ClientEnderColossusFx.hasAuras()) {
            ClientEnderColossusFx.renderGhosts(buffers, camera, partialTick);
            return;
        }

        // Model pass first; the endBatch after it flushes every buffer used so far, so the Geo
        // passes below layer over the models.
        for (Effect effect : EFFECTS) effect.renderModels(buffers, camera, partialTick);
        buffers.endBatch();

        // Void pass: no near fade and not in quad mode; it writes through voidQuadD and point,
        // which carry no colour. Each pass ends its own render type before the next begins, so
        // passes layer in this order.
        Geo voidGeo = new Geo(buffers.getBuffer(DivinityRenderTypes.endPortal()), camera, left, up, depthFar,
                false, false, fogStart, fogEnd, VOID_BUDGET);
        for (Effect effect : EFFECTS) effect.renderVoid(voidGeo, partialTick);
        buffers.endBatch(DivinityRenderTypes.endPortal());

        // Shade pass: near fade on and quad mode to match the QUADS layer above.
        Geo shade = new Geo(buffers.getBuffer(SHADE), camera, left, up, depthFar, true, true,
                fogStart, fogEnd, SHADE_BUDGET);
        for (Effect effect : EFFECTS) effect.renderShade(shade, partialTick);
        ClientEnderColossusFx.renderAuras(shade, partialTick);
        buffers.endBatch(SHADE);

        // Glow pass ignores fog (both bounds infinite) and has no near fade, so glows stay bright
        // inside fog and right at the camera.
        Geo glow = new Geo(buffers.getBuffer(DivinityRenderTypes.rays()), camera, left, up, depthFar, false, false,
                Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, GLOW_BUDGET);
        for (Effect effect : EFFECTS) effect.renderGlow(glow, partialTick);
        for (AncientGiantEndermanEntity giant : giants) renderLevitation(level, glow, giant, partialTick);
        buffers.endBatch(DivinityRenderTypes.rays());

        // Light pass: near fade and fog on, through the additive LIGHT layer.
        Geo light = new Geo(buffers.getBuffer(LIGHT), camera, left, up, depthFar, true, false,
                fogStart, fogEnd, LIGHT_BUDGET);
        for (Effect effect : EFFECTS) effect.renderLight(light, partialTick);
        ClientEnderColossusFx.renderAurasLight(light, partialTick);
        buffers.endBatch(LIGHT);

        // Colossus ghosts draw last, after every pass has flushed.
        ClientEnderColossusFx.renderGhosts(buffers, camera, partialTick);
    }

    /** A fading afterimage of the giant at the spot it teleported from. */
    private static final class Ghost {
        private final Vec3 pos;
        private final float yaw;
        private final int life;
        /**
         * Advanced each tick in onClientTick; the ghost is removed when age reaches life.
         */
        private int age;

        private Ghost(Vec3 pos, float yaw, int life) {
            this.pos = pos;
            this.yaw = yaw;
            this.life = life;
        }
    }

    /**
     * One PoseStack is reused for every ghost; each push/pop pair keeps the ghosts from sharing
     * transforms.
     */
    private static void renderGhosts(MultiBufferSource.BufferSource buffers, Vec3 camera, float partialTick) {
        EndermanModel<LivingEntity> model = ghostModel();
        PoseStack pose = new PoseStack();
        for (Ghost g : GHOSTS) {
            // Example for a 26-tick ghost at age 13: f is 0.5, so a = 0.6·0.25 = 0.15.
            float f = Mth.clamp((g.age + partialTick) / g.life, 0f, 1f);
            float a = 0.6f * (1f - f) * (1f - f);
            // Ghosts too faint to see are skipped without drawing.
            if (a <= 0.01f) continue;

            pose.pushPose();
            // Drifts upward as it fades.
            pose.translate(g.pos.x - camera.x, g.pos.y - camera.y + f * 3.0, g.pos.z - camera.z);
            // Turns the model by 180 − yaw, then flips it with scale(-1, -1, 1), the way vanilla
            // living renderers orient models.
            pose.mulPose(Axis.YP.rotationDegrees(180f - g.yaw));
            pose.scale(-1f, -1f, 1f);
            // Drawn at seven times the model's base size.
            float s = 7f;
            // Thins and stretches as it fades.
            pose.scale(s * (1f - 0.55f * f), s * (1f + 0.35f * f), s * (1f - 0.55f * f));
            // Vanilla model offset, so the feet sit at the translated position after the flip.
            pose.translate(0f, -1.501f, 0f);

            // Translucent body whose alpha follows the fade, tinted with a fixed RGB.
            VertexConsumer skin = buffers.getBuffer(RenderType.entityTranslucent(AncientGiantEndermanRenderer.TEXTURE));
            model.renderToBuffer(pose, skin, 0xF000F0, OverlayTexture.NO_OVERLAY,
                    FastColor.ARGB32.color((int) (a * 255), 0xBE, 0x78, 0xFF));
            // Eyes fade more slowly than the body: at a = 0.6 they stay at min(1, 0.96), which
            // gives 244.
            int glow = (int) (255f * Math.min(1f, a * 1.6f));
            VertexConsumer eyes = buffers.getBuffer(DivinityRenderTypes.eyes(AncientGiantEndermanRenderer.EYES));
            model.renderToBuffer(pose, eyes, 0xF000F0, OverlayTexture.NO_OVERLAY,
                    FastColor.ARGB32.color(0xFF, glow, glow, glow));
            pose.popPose();
        }
        // Flushes the ghost layers before the effect passes begin.
        buffers.endBatch();
    }

    /** Baked on first use, then posed into a fixed arms-out stance. */
    private static EndermanModel<LivingEntity> ghostModel() {
        // Baking the layer once avoids rebuilding the model every frame.
        if (ghostModel == null) {
            ModelPart root = Minecraft.getInstance().getEntityModels().bakeLayer(ModelLayers.ENDERMAN);
            ghostModel = new EndermanModel<>(root);
        }
        EndermanModel<LivingEntity> m = ghostModel;
        // Positions and rotations are reset on every call, so the pose never depends on anything
        // that touched the shared parts before. Angles are radians; the arms roll out by ±1.35.
        m.head.setPos(0f, -13f, 0f);
        m.head.setRotation(-0.5f, 0f, 0f);
        m.hat.setPos(0f, -13f, 0f);
        m.hat.setRotation(-0.5f, 0f, 0f);
        m.body.setPos(0f, -14f, 0f);
        m.body.setRotation(-0.1f, 0f, 0f);
        m.rightArm.setPos(-5f, -12f, 0f);
        m.rightArm.setRotation(-0.35f, 0f, 1.35f);
        m.leftArm.setPos(5f, -12f, 0f);
        m.leftArm.setRotation(-0.35f, 0f, -1.35f);
        m.rightLeg.setPos(-2f, -5f, 0f);
        m.rightLeg.setRotation(0f, 0f, 0.08f);
        m.leftLeg.setPos(2f, -5f, 0f);
        m.leftLeg.setRotation(0f, 0f, -0.08f);
        return m;
    }

    /** Glowing rings under a giant that hovers in later phases or while ascending. */
    private static void renderLevitation(ClientLevel level, Geo g, AncientGiantEndermanEntity giant,
                                         float partialTick) {
        // Rings show from combat phase 2 on, or while client action 13 is younger than 114 ticks.
        int phase = giant.getCombatPhase();
        boolean rising = giant.getClientAction() == 13 && giant.getClientActionAge(partialTick) < 114f;
        if (phase < 2 && !rising) return;

        Vec3 pos = giant.getPosition(partialTick);
        float age = giant.tickCount + partialTick;
        // groundY returns pos.y when no surface lies within 8 blocks, so a giant hovering higher
        // than that gets rings at its own height; the 0.12 lift keeps the ring above the surface.
        double ground = groundY(level, pos.x, pos.z, pos.y) + 0.12;
        // Ring strength: 0.75 while rising, 0.45 from phase 3, otherwise 0.28.
        float f = rising ? 0.75f : phase >= 3 ? 0.45f : 0.28f;
        // The radius breathes by ±0.4 with the giant's tick count.
        double r = (rising ? 6.0 : 3.8) + Math.sin(age * 0.08) * 0.4;
        Vec3 c = new Vec3(pos.x, ground, pos.z);
        g.softRing(c, Geo.UP, r, 0.7, GLOW_VIOLET.alpha(f), 40);
        g.softRing(c, Geo.UP, r * 0.55, 0.35, GLOW_PALE.alpha(f * 0.7f), 32);
        // Six slowly turning spokes between the rings.
        for (int i = 0; i < 6; i++) {
            // Spokes sit 60° apart and turn 0.02 radians per tick; each reaches from 60% to 95% of
            // the ring radius.
            double a = age * 0.020 + i * Math.PI / 3;
            Vec3 arm = new Vec3(Math.cos(a), 0, Math.sin(a));
            g.flatStreak(c.add(arm.scale(r * 0.6)), c.add(arm.scale(r * 0.95)), 0.18, 0.05,
                    GLOW_MAGENTA.alpha(f * 0.6f), GLOW_MAGENTA.alpha(0));
        }
        // While rising, a pale flare marks the giant's base.
        if (rising) g.flare(pos.add(0, 0.6, 0), 3.0, GLOW_PALE.alpha(0.5f));
    }

    // --------------------------------------------------------------------------------------
    //  Helpers for effects to borrow
    // --------------------------------------------------------------------------------------

    static Vec3 camera() {
        // Position of the main camera; effects use it for distance-based falloff and sound delay.
        return Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
    }

    /** 1 at the camera, falling to 0 at {@code range} blocks away. */
    static float near(Vec3 at, double range) {
        // Linear falloff: with a range of 60, a point 15 blocks away gives 0.75 and anything at or
        // past 60 gives 0.
        return (float) Mth.clamp(1.0 - camera().distanceTo(at) / range, 0.0, 1.0);
    }

    static void particle(ClientLevel level, ParticleOptions options, double x, double y, double z, double vx,
                         double vy, double vz) {
        // Always-visible path with the range check forced off, for particles that must show even
        // far away; compare bulk.
        level.addAlwaysVisibleParticle(options, true, x, y, z, vx, vy, vz);
    }

    static void bulk(ClientLevel level, ParticleOptions options, double x, double y, double z, double vx, double vy,
                     double vz) {
        // Ordinary particle spawn, which vanilla may cull by distance and the particle setting;
        // used for dense filler.
        level.addParticle(options, x, y, z, vx, vy, vz);
    }

    static double spread(double amount) {
        // Uniform in [−amount, amount).
        return (RANDOM.nextDouble() - 0.5) * 2.0 * amount;
    }

    /** A uniformly distributed unit vector. */
    static Vec3 randomDirection() {
        // Uniform height in [−1, 1] plus a uniform angle gives a uniform point on the unit sphere;
        // r makes the x–z part lie on the circle at that height.
        double y = RANDOM.nextDouble() * 2.0 - 1.0;
        double angle = RANDOM.nextDouble() * Math.PI * 2.0;
        double r = Math.sqrt(1.0 - y * y);
        return new Vec3(Math.cos(angle) * r, y, Math.sin(angle) * r);
    }

    /** The surface under (x, z), or the fallback when there is none within 8 blocks of it. */
    static double groundY(ClientLevel level, double x, double z, double fallback) {
        // The column's surface is accepted only within 8 blocks of the fallback: with fallback 70,
        // a surface at 75 is used but one at 90 returns 70.
        double ground = surface(level, Mth.floor(x), Mth.floor(z));
        return !Double.isNaN(ground) && Math.abs(ground - fallback) <= 8.0 ? ground : fallback;
    }

    /** Cached per tick in a hashed table keyed by the column. */
    static double surface(ClientLevel level, int bx, int bz) {
        // bx fills the high 32 bits and bz the low 32; the mask stops a negative bz from
        // sign-extending over bx's bits.
        long key = (long) bx << 32 ^ bz & 0xffffffffL;
        // Fibonacci hash down to 13 bits, one slot per cache entry.
        int slot = (int) (key * -7046029254386353131L >>> 51);
        // A hit needs the current stamp and the same key; on a miss the slot is simply
        // overwritten.
        if (SURFACE_STAMP[slot] == surfaceStamp && SURFACE_KEY[slot] == key) {
            return SURFACE_Y[slot];
        }
        // NaN answers are stored like any other, so a missing surface is not rescanned within the
        // tick.
        double y = scanSurface(level, bx, bz);
        SURFACE_KEY[slot] = key;
        SURFACE_STAMP[slot] = surfaceStamp;
        SURFACE_Y[slot] = y;
        return y;
    }

    /** The top of the ground in a column, looking through leaves, logs and passable blocks. */
    private static double scanSurface(ClientLevel level, int bx, int bz) {
        // Unloaded chunks report no surface rather than reading empty data.
        if (!level.hasChunk(bx >> 4, bz >> 4)) return Double.NaN;
        // The heightmap is one above the highest motion-blocking or fluid block, so the scan
        // starts at that block.
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
        int min = level.getMinBuildHeight();
        // An empty column has no surface.
        if (top <= min) return Double.NaN;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(bx, top - 1, bz);
        // The scan looks at most 48 blocks down.
        int floor = Math.max(min, top - 48);
        while (pos.getY() > floor) {
            BlockState state = level.getBlockState(pos);
            // Leaves, logs and dry blocks that do not block motion are looked through; a fluid or
            // a solid block ends the scan. Under a tree, the scan walks down through the canopy
            // and trunk and stops on the ground below.
            boolean through = state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)
                    || state.getFluidState().isEmpty() && !state.blocksMotion();
            if (!through) break;
            pos.move(Direction.DOWN);
        }
        // Returns the top face of the block the scan stopped on; if it reaches the 48-block floor,
        // it returns floor + 1 even when that block is passable.
        return pos.getY() + 1.0;
    }

    /** Bilinearly interpolated surface height between block centres. */
    static double groundAt(ClientLevel level, double x, double z, double fallback) {
        // The 0.5 offsets put the samples at block centres. For x = 10.2, fx is 9.7 and tx is 0.7,
        // so the result is 30% from column 9 and 70% from column 10.
        double fx = x - 0.5;
        double fz = z - 0.5;
        int x0 = Mth.floor(fx);
        int z0 = Mth.floor(fz);
        double tx = fx - x0;
        double tz = fz - z0;
        double h00 = surface(level, x0, z0);
        double h10 = surface(level, x0 + 1, z0);
        double h01 = surface(level, x0, z0 + 1);
        double h11 = surface(level, x0 + 1, z0 + 1);
        // Each missing column takes the fallback on its own; unlike groundY there is no 8-block
        // window.
        h00 = Double.isNaN(h00) ? fallback : h00;
        h10 = Double.isNaN(h10) ? fallback : h10;
        h01 = Double.isNaN(h01) ? fallback : h01;
        h11 = Double.isNaN(h11) ? fallback : h11;
        return Mth.lerp(tz, Mth.lerp(tx, h00, h10), Mth.lerp(tx, h01, h11));
    }

    /** The surface at most {@code depth} below {@code from}, or NaN; never in dimensions with a ceiling. */
    static double groundBelow(ClientLevel level, double x, double from, double z, double depth) {
        // Dimensions with a ceiling never report ground, so callers keep their own height there.
        if (level.dimensionType().hasCeiling()) return Double.NaN;
        double ground = surface(level, Mth.floor(x), Mth.floor(z));
        // The ground must be at most 2 above from and no more than depth below it: with from 100,
        // ground at 101.5 is accepted and 103 is not.
        if (!Double.isNaN(ground) && !(ground > from + 2.0) && !(from - ground > depth)) {
            return ground;
        }
        return Double.NaN;
    }

    static float smooth(float f) {
        // Smoothstep on a clamped input: 0.25 gives 0.15625 and 0.5 gives 0.5.
        f = Mth.clamp(f, 0f, 1f);
        return f * f * (3f - 2f * f);
    }

    static BlockState groundState(ClientLevel level, double x, double y, double z) {
        // Reads the block 0.6 below y, and the block under it when that is air, so effects sitting
        // on a surface find the block they rest on.
        BlockPos pos = BlockPos.containing(x, y - 0.6, z);
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) state = level.getBlockState(pos.below());
        return state;
    }

    static void sound(ClientLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        // Hostile category, without vanilla's distance delay; delayedSound adds delay itself.
        level.playLocalSound(at.x, at.y, at.z, sound, SoundSource.HOSTILE, volume, pitch, false);
    }

    /** Plays the sound after the time it would take to travel to the camera. */
    static void delayedSound(Vec3 at, SoundEvent sound, float volume, float pitch) {
        // Whole ticks of travel time: 170 blocks gives 10 ticks. A delay of 0 or 1 plays on the
        // effect's first tick.
        int delay = (int) (camera().distanceTo(at) / SOUND_SPEED);
        add(new DelayedSound(at, sound, volume, pitch, delay));
    }

    static float easeOut(float f) {
        f = Mth.clamp(f, 0f, 1f);
        // Eases out: 0.5 gives 0.75.
        return 1f - (1f - f) * (1f - f);
    }

    /**
     * Counts scale with size: at size 1 there are 26 reverse-portal, 12 end-rod, 8 dragon-breath
     * and up to 20 debris particles. The sonic boom needs size 1.4 or more, and the flash needs 2.
     */
    static void voidBurst(ClientLevel level, Vec3 at, double size) {
        if (size >= 1.4) particle(level, ParticleTypes.SONIC_BOOM, at.x, at.y + 0.5, at.z, 0, 0, 0);
        for (int i = 0; i < (int) (26 * size); i++) {
            Vec3 d = randomDirection();
            double s = (0.35 + RANDOM.nextDouble() * 0.5) * size;
            // Math.abs on y makes the burst spray upward and outward, never into the ground.
            particle(level, ParticleTypes.REVERSE_PORTAL, at.x, at.y, at.z, d.x * s, Math.abs(d.y) * s, d.z * s);
        }
        for (int i = 0; i < (int) (12 * size); i++) {
            Vec3 d = randomDirection();
            double s = (0.2 + RANDOM.nextDouble() * 0.35) * size;
            particle(level, ParticleTypes.END_ROD, at.x, at.y, at.z, d.x * s, Math.abs(d.y) * s * 0.7, d.z * s);
        }

        for (int i = 0; i < (int) (8 * size); i++) {
            Vec3 d = randomDirection();
            bulk(level, ParticleTypes.DRAGON_BREATH, at.x + d.x * size * 1.5, at.y + 0.3, at.z + d.z * size * 1.5,
                    d.x * 0.03, 0.01, d.z * 0.03);
        }

        // Debris copies the block under the centre; bursts in mid-air skip it.
        BlockState ground = groundState(level, at.x, at.y, at.z);
        if (!ground.isAir()) {
            BlockParticleOption debris = new BlockParticleOption(ParticleTypes.BLOCK, ground);
            for (int i = 0; i < (int) (20 * size); i++) {
                bulk(level, debris, at.x + spread(size * 1.5), at.y, at.z + spread(size * 1.5),
                        spread(0.4 * size), 0.4 + RANDOM.nextDouble() * 0.5 * size, spread(0.4 * size));
            }
        }

        // Follow-up flare and ground ring are queued, so they start with the next tick.
        add(new Flare(at, 2.0 + 2.2 * size, 9, GLOW_PALE));
        add(new Ring(new Vec3(at.x, at.y - 0.5, at.z), (float) (4 + 4 * size), (float) (0.9 + 0.4 * size), 0.35f));

        // Shake reaches 55 blocks at size 1 and is worth 0.38 right at the centre.
        float near = near(at, 30 + 25 * size);
        shake = Math.max(shake, near * (float) (0.18 + 0.2 * size));
        if (size >= 2.0) flash = Math.max(flash, near * 0.3f);
    }

    /** He is gone from here; an afterimage and a column mark where he was. */
    private static void blinkOut(ClientLevel level, Vec3 from, float yaw) {
        // Afterimage for 26 ticks, turned to the yaw from the packet.
        GHOSTS.add(new Ghost(from, yaw, 26));
        // Particles fill a 20-block-tall column around the departure point.
        for (int i = 0; i < 60; i++) {
            particle(level, ParticleTypes.REVERSE_PORTAL,
                    from.x + spread(2.5), from.y + RANDOM.nextDouble() * 20, from.z + spread(2.5),
                    spread(0.15), 0.05 + RANDOM.nextDouble() * 0.2, spread(0.15));
        }
        for (int i = 0; i < 16; i++) {
            particle(level, ParticleTypes.END_ROD,
                    from.x + spread(2.0), from.y + RANDOM.nextDouble() * 20, from.z + spread(2.0),
                    0, 0.08 + RANDOM.nextDouble() * 0.1, 0);
        }
        // Violet pillar 22 high and 2.6 wide, lasting 10 ticks.
        add(new Pillar(from, 22, 2.6, 10, GLOW_VIOLET));
    }

    /**
     * The packet sends the strike flag as f1 > 0.5.
     */
    private static void blinkIn(ClientLevel level, Vec3 at, boolean strike) {
        for (int i = 0; i < 50; i++) {
            Vec3 d = randomDirection();
            particle(level, ParticleTypes.REVERSE_PORTAL,
                    at.x + d.x, at.y + RANDOM.nextDouble() * 20, at.z + d.z,
                    d.x * 0.5, d.y * 0.2, d.z * 0.5);
        }
        // A strike arrives with a wider, magenta column.
        add(new Pillar(at, 24, strike ? 4.0 : 2.6, 12, strike ? GLOW_MAGENTA : GLOW_VIOLET));
        add(new Flare(at.add(0, 10, 0), strike ? 9.0 : 6.0, 8, GLOW_PALE));
        // The landing ring's pass-under shake is 0.5 for a strike and 0.2 otherwise.
        add(new Ring(at, strike ? 12f : 7f, strike ? 1.6f : 1.1f, strike ? 0.5f : 0.2f));
        float near = near(at, 60);
        shake = Math.max(shake, near * (strike ? 0.5f : 0.2f));
    }

    private static void riftErupt(ClientLevel level, Vec3 start, Vec3 end) {
        // Samples once per horizontal block, up to 60; under one block there is a single sample at
        // the start, and Math.max(1, steps) avoids dividing by zero.
        Vec3 delta = end.subtract(start);
        double length = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        int steps = Math.min(60, (int) (length / 1.0));
        for (int i = 0; i <= steps; i++) {
            double f = (double) i / Math.max(1, steps);
            double x = start.x + delta.x * f;
            double z = start.z + delta.z * f;
            // Each sample hugs the ground within 8 blocks of the height interpolated between the
            // two ends.
            double y = groundY(level, x, z, Mth.lerp(f, start.y, end.y));
            particle(level, ParticleTypes.REVERSE_PORTAL, x + spread(0.8), y + 0.2, z + spread(0.8), spread(0.05),
                    0.5 + RANDOM.nextDouble() * 0.8, spread(0.05));
            bulk(level, ParticleTypes.DRAGON_BREATH, x, y + 0.5, z, spread(0.04), 0.15, spread(0.04));
            // End rods on every third sample keep the column sparse.
            if (i % 3 == 0) {
                particle(level, ParticleTypes.END_ROD, x, y + 0.5, z, spread(0.1), 0.6 + RANDOM.nextDouble() * 0.4,
                        spread(0.1));
            }
            BlockState ground = groundState(level, x, y, z);
            if (!ground.isAir()) {
                bulk(level, new BlockParticleOption(ParticleTypes.BLOCK, ground), x + spread(1.0), y + 0.2,
                        z + spread(1.0), spread(0.2), 0.6 + RANDOM.nextDouble() * 0.5, spread(0.2));
            }
        }
        add(new Curtain(level, start, end));
        // Shake by the distance to the nearest point of the rift line.
        Vec3 cam = camera();
        // Projects the camera onto the rift in x–z and clamps to the segment; 1e-06 guards a
        // zero-length rift. With start (0, 0), end (40, 0) and the camera at x 10, t is 0.25.
        double t = Mth.clamp(((cam.x - start.x) * delta.x + (cam.z - start.z) * delta.z)
                / Math.max(1e-06, length * length), 0.0, 1.0);
        // Shake reaches 40 blocks from the nearest point and is worth up to 0.7.
        shake = Math.max(shake, near(start.add(delta.scale(t)), 40.0) * 0.7f);
    }

    private static void gravityCrush(ClientLevel level, Vec3 center, float radius) {
        // Scale starts at 1 and grows with radius past 36 without an upper cap: a radius of 72
        // gives 2, which doubles the flare.
        double scale = Math.max(1.0, radius / 36.0);
        add(new FallingStreaks(level, center, radius));
        add(new Ring(center, radius, 2.2f, 0.9f));
        add(new Ring(center, radius * 0.6f, 1.4f, 0.0f));
        add(new Flare(center.add(0.0, 2.0 * scale, 0.0), 8.0 * scale, 8, GLOW_PALE));
        particle(level, ParticleTypes.SONIC_BOOM, center.x, center.y + 1.0, center.z, 0.0, 0.0, 0.0);
        // Shake reaches radius + 30 blocks and is worth a full 1.0 at the centre.
        shake = Math.max(shake, near(center, radius + 30.0) * 1.0f);
    }

    /**
     * Everyone near gets the flash and the dial. Only a player within radius of the centre is
     * frozen, gets the shader and hears the ticking.
     */
    private static void startStasis(ClientLevel level, Vec3 center, int ticks, float radius) {
        Minecraft mc = Minecraft.getInstance();
        flash = Math.max(flash, 0.6f * near(center, radius * 2.0));
        add(new ClockDial(level, center, ticks, radius));
        if (mc.player != null && !(mc.player.position().distanceTo(center) > radius)) {
            // Two extra ticks keep the shader loaded briefly past the freeze. A second stasis
            // overwrites the count rather than taking the larger one.
            stasisTicks = ticks + 2;
            // An overlapping stasis does not reload the shader.
            if (!stasisShader) {
                mc.gameRenderer.loadEffect(INVERT);
                stasisShader = true;
            }
            sound(level, mc.player.position(), SoundEvents.BEACON_DEACTIVATE, 2.0f, 0.5f);
            add(new StasisTicking(ticks));
        }
    }

    /**
     * A frozen player is released at once with a jolt; the burst and flare below play for
     * everyone.
     */
    private static void endStasis(ClientLevel level, Vec3 center) {
        if (stasisTicks > 0) {
            stasisTicks = 0;
            restoreShader();
            flash = Math.max(flash, 0.35f);
            shake = Math.max(shake, 0.3f);
        }
        for (int i = 0; i < 40; i++) {
            Vec3 d = randomDirection();
            particle(level, ParticleTypes.END_ROD, center.x + d.x * 3.0, center.y + 10.0 + d.y * 6.0,
                    center.z + d.z * 3.0, d.x * 0.6, d.y * 0.3, d.z * 0.6);
        }
        add(new Flare(center.add(0.0, 10.0, 0.0), 12.0, 10, GLOW_WHITE));
    }

    /**
     * Hands the post effect back to vanilla, which re-picks the one for the current camera entity.
     */
    private static void restoreShader() {
        if (!stasisShader) return;
        stasisShader = false;
        Minecraft mc = Minecraft.getInstance();
        mc.gameRenderer.checkEntityPostEffect(mc.getCameraEntity());
    }

    /**
     * Phase scales everything. Phase 2 gives 7 sonic booms stacked 4 blocks apart starting 8 below
     * the centre, 100 reverse-portal and 50 end-rod particles; phase 0 gives 3 booms and no burst.
     */
    private static void awaken(ClientLevel level, Vec3 center, int phase) {
        float closeness = near(center, 120.0);
        flash = Math.max(flash, closeness * (0.15f + 0.12f * phase));
        shake = Math.max(shake, closeness * (0.35f + 0.2f * phase));
        for (int i = 0; i < 3 + phase * 2; i++) {
            particle(level, ParticleTypes.SONIC_BOOM, center.x, center.y - 8.0 + i * 4.0, center.z, 0.0, 0.0, 0.0);
        }
        for (int i = 0; i < 50 * phase; i++) {
            Vec3 d = randomDirection();
            particle(level, ParticleTypes.REVERSE_PORTAL, center.x, center.y, center.z, d.x * 1.2, d.y * 1.2,
                    d.z * 1.2);
            if (i % 2 == 0) {
                particle(level, ParticleTypes.END_ROD, center.x, center.y, center.z, d.x * 0.8, d.y * 0.8, d.z * 0.8);
            }
        }
        add(new Flare(center, 12.0 + 4.0 * phase, 16, GLOW_PALE));
        add(new Pillar(center.subtract(0.0, 10.0, 0.0), 60.0, 3.0 + phase, 24, GLOW_VIOLET));
        add(new Ring(center.subtract(0.0, 10.0, 0.0), 20.0f + 10.0f * phase, 2.0f, 0.0f));
        // Thunder volume 6 + 4·phase, delayed by the sound's travel time.
        delayedSound(center, SoundEvents.LIGHTNING_BOLT_THUNDER, 6.0f + 4.0f * phase, 0.5f);
    }

    /**
     * alpha multiplies rather than replaces: GLOW_MAGENTA.alpha(0.5) has alpha 0.5, and alpha(2)
     * clamps to 1.
     */
    record Rgba(float r, float g, float b, float a) {
        Rgba alpha(float k) {
            return new Rgba(r, g, b, Mth.clamp(a * k, 0f, 1f));
        }
    }

    /**
     * Camera-relative triangle writer with a triangle budget. Geometry beyond the far plane is
     * pulled inside it, faded near the camera and by fog, and large triangles close to the camera
     * are subdivided so the near fade stays smooth.
     */
    static final class Geo {
        /**
         * Shared up vector; also the fallback side direction for degenerate strips.
         */
        static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
        /**
         * Within this many blocks, near-fading layers fade and large triangles are split.
         */
        private static final double NEAR = 6.0;
        /**
         * Up to six levels, so one triangle can become 4^6 = 4096 pieces, each paying one budget
         * unit.
         */
        private static final int MAX_SPLIT = 6;
        /**
         * Filled lazily per segment count 3..256 and shared by every Geo; each table has n + 1
         * entries, so index n closes the circle.
         */
        private static final double[][] COS = new double[257][];
        private static final double[][] SIN = new double[257][];
        /**
         * Alpha per ring edge for soft discs, from 1 at the centre to 0 at the rim.
         */
        private static final float[] PROFILE5 = profile(5);
        private static final float[] PROFILE3 = profile(3);
        private static final float[] PROFILE2 = profile(2);
        /**
         * Buffer of the layer this Geo writes to; each pass creates its own Geo.
         */
        private final VertexConsumer consumer;
        final Vec3 camera;
        final Vec3 left;
        /**
         * Camera coordinates cached as doubles; every vertex is written relative to them.
         */
        private final double ex;
        private final double ey;
        private final double ez;
        /**
         * Beyond the knee, distances are compressed so nothing passes the ceiling.
         */
        private final double knee;
        private final double ceiling;
        private final boolean nearFade;
        /**
         * Set for QUADS layers, where each triangle needs a fourth vertex.
         */
        private final boolean quads;
        private final double fogStart;
        private final double fogEnd;
        private int budget;
        /** When set, triangles are emitted once instead of with both windings. */
        private boolean oneWinding;
        /**
         * Scratch space for corner and quadNow; it holds one quad at a time.
         */
        private final double[] qx = new double[4];
        private final double[] qy = new double[4];
        private final double[] qz = new double[4];
        private final float[] qr = new float[4];
        private final float[] qg = new float[4];
        private final float[] qb = new float[4];
        private final float[] qa = new float[4];
        /**
         * Camera-facing basis written by each facing call and read right after it by the billboard
         * methods.
         */
        private final double[] fu = new double[3];
        private final double[] fw = new double[3];
        /**
         * Distance from the camera to the point of the last facing call.
         */
        private double facingDistance;

        Geo(VertexConsumer consumer, Vec3 camera, Vec3 left, Vec3 up, double depthFar, boolean nearFade,
            boolean quads, double fogStart, double fogEnd, int budget) {
            this.consumer = consumer;
            this.camera = camera;
            this.left = left;
            ex = camera.x;
            ey = camera.y;
            ez = camera.z;
            // The far plane is at least 64, and 512 is used when the depth is not finite. Far 256
            // gives a knee at 243.2 and a ceiling at 254.72.
            double far = Math.max(64.0, Double.isFinite(depthFar) ? depthFar : 512.0);
            knee = 0.95 * far;
            ceiling = 0.995 * far;
            this.nearFade = nearFade;
            this.quads = quads;
            // A non-finite fog start becomes MAX_VALUE, which fails the fogEnd < 1E09 test in fade
            // and turns the fog fade off.
            this.fogStart = Double.isFinite(fogStart) ? Math.max(0.0, fogStart) : Double.MAX_VALUE;
            // The end is at least one block past the start, so the fog fade never divides by zero.
            this.fogEnd = Double.isFinite(fogEnd) ? Math.max(this.fogStart + 1.0, fogEnd) : Double.MAX_VALUE;
            this.budget = budget;
        }

        /** Radial alpha falloff for concentric rings, (1 - q²)². */
        private static float[] profile(int rings) {
            // Three rings give alphas 1, 0.79, 0.31 and 0; the fall is gentle near the centre and
            // steep at the rim.
            float[] p = new float[rings + 1];
            for (int i = 0; i <= rings; i++) {
                float q = (float) i / rings;
                p[i] = (1f - q * q) * (1f - q * q);
            }
            return p;
        }

        /**
         * Clamped to 3..256, so a bad segment count still indexes a valid table.
         */
        static double[] cos(int n) {
            n = Mth.clamp(n, 3, 256);
            if (COS[n] == null) {
                double[] c = new double[n + 1];
                double[] s = new double[n + 1];
                for (int i = 0; i <= n; i++) {
                    double a = Math.PI * 2.0 * i / n;
                    c[i] = Math.cos(a);
                    s[i] = Math.sin(a);
                }
                COS[n] = c;
                SIN[n] = s;
            }
            return COS[n];
        }

        static double[] sin(int n) {
            // Calling cos ensures both tables exist before SIN is read.
            cos(n);
            return SIN[Mth.clamp(n, 3, 256)];
        }

        /**
         * Billboards check room(n) before drawing, so a shape is never left half drawn when the
         * budget runs short.
         */
        boolean room() {
            return budget > 0;
        }

        boolean room(int triangles) {
            return budget >= triangles;
        }

        /** Compresses distances past the knee asymptotically toward the ceiling. */
        private double drawnAt(double d) {
            // Compresses smoothly past the knee. With knee 243.2 and ceiling 254.72, a point 300
            // blocks away is drawn at about 254.64; order along the ray is kept.
            double span = ceiling - knee;
            return knee + span * (1.0 - Math.exp(-(d - knee) / span));
        }

        private float fade(double d2) {
            float k = 1f;
            // Near fade is 0 at 1 block and full at 6: at 3.5 blocks the input is 0.5, so the
            // factor is 0.5.
            if (nearFade && d2 < NEAR * NEAR) {
                k *= smooth((float) ((Math.sqrt(d2) - 1.0) / 5.0));
            }
            // Fog fade runs only when fog bounds were given, going from full at fogStart to 0 at
            // fogEnd.
            if (fogEnd < 1E09 && d2 > fogStart * fogStart) {
                k *= 1f - smooth((float) ((Math.sqrt(d2) - fogStart) / (fogEnd - fogStart)));
            }
            return k;
        }

        /**
         * Fades alpha by distance first, then pulls far points in along the ray; position is
         * written relative to the camera.
         */
        private void put(double x, double y, double z, float r, float g, float b, float a) {
            double dx = x - ex;
            double dy = y - ey;
            double dz = z - ez;
            double d2 = dx * dx + dy * dy + dz * dz;
            a *= fade(d2);
            if (d2 > knee * knee) {
                double d = Math.sqrt(d2);
                double s = drawnAt(d) / d;
                dx *= s;
                dy *= s;
                dz *= s;
            }
            // Coordinates narrowed to float only after the camera offset, which keeps them small
            // and precise.
            consumer.addVertex((float) dx, (float) dy, (float) dz).setColor(r, g, b, a);
        }

        /**
         * Position only, with no colour and no fade; only the void quads use this.
         */
        private void point(double x, double y, double z) {
            double dx = x - ex;
            double dy = y - ey;
            double dz = z - ez;
            double d2 = dx * dx + dy * dy + dz * dz;
            if (d2 > knee * knee) {
                double d = Math.sqrt(d2);
                double s = drawnAt(d) / d;
                dx *= s;
                dy *= s;
                dz *= s;
            }
            consumer.addVertex((float) dx, (float) dy, (float) dz);
        }

        void triD(double ax, double ay, double az, float ar, float ag, float ab, float aa, double bx, double by,
                  double bz, float br, float bg, float bb, float ba, double cx, double cy, double cz, float cr,
                  float cg, float cb, float ca) {
            // Adding all nine coordinates is one cheap test for NaN or infinity in any of them. A
            // triangle with every alpha at or below 0.002 costs nothing.
            if (budget <= 0 || !Double.isFinite(ax + ay + az + bx + by + bz + cx + cy + cz)) return;
            if (aa <= 0.002f && ba <= 0.002f && ca <= 0.002f) return;
            split(ax, ay, az, ar, ag, ab, aa, bx, by, bz, br, bg, bb, ba, cx, cy, cz, cr, cg, cb, ca, 0);
        }

        private void split(double ax, double ay, double az, float ar, float ag, float ab, float aa, double bx,
                           double by, double bz, float br, float bg, float bb, float ba, double cx, double cy,
                           double cz, float cr, float cg, float cb, float ca, int depth) {
            // Splitting only happens in near-fading layers. Example: a triangle with a 4-block
            // edge whose nearest point is 2 blocks away has 16 > max(1, 2), so it splits; the
            // children have 2-block edges (4 > 2) and split again; at 1-block edges, 1 is not > 1,
            // so it stops.
            if (nearFade && depth < MAX_SPLIT) {
                double ab2 = sq(bx - ax, by - ay, bz - az);
                double bc2 = sq(cx - bx, cy - by, cz - bz);
                double ca2 = sq(ax - cx, ay - cy, az - cz);
                double edge2 = Math.max(ab2, Math.max(bc2, ca2));
                // Edges of a block or less are never split.
                if (edge2 > 1.0) {
                    double vertex2 = Math.min(sq(ax - ex, ay - ey, az - ez),
                            Math.min(sq(bx - ex, by - ey, bz - ez), sq(cx - ex, cy - ey, cz - ez)));
                    double reach = NEAR + Math.sqrt(edge2);
                    // Quick rejection before the exact nearest-point test: no vertex is within
                    // NEAR plus the longest edge.
                    if (vertex2 < reach * reach) {
                        double near2 = nearestSq(ax, ay, az, bx, by, bz, cx, cy, cz);
                        if (near2 < NEAR * NEAR && edge2 > Math.max(1.0, near2 * 0.5)) {
                            // Split into four at the edge midpoints.
                            double mx = (ax + bx) * 0.5;
                            double my = (ay + by) * 0.5;
                            double mz = (az + bz) * 0.5;
                            double nx = (bx + cx) * 0.5;
                            double ny = (by + cy) * 0.5;
                            double nz = (bz + cz) * 0.5;
                            double ox = (cx + ax) * 0.5;
                            double oy = (cy + ay) * 0.5;
                            double oz = (cz + az) * 0.5;
                            float mr = (ar + br) * 0.5f;
                            float mg = (ag + bg) * 0.5f;
                            float mb = (ab + bb) * 0.5f;
                            float ma = (aa + ba) * 0.5f;
                            float nr = (br + cr) * 0.5f;
                            float ng = (bg + cg) * 0.5f;
                            float nb = (bb + cb) * 0.5f;
                            float na = (ba + ca) * 0.5f;
                            float or = (cr + ar) * 0.5f;
                            float og = (cg + ag) * 0.5f;
                            float ob = (cb + ab) * 0.5f;
                            float oa = (ca + aa) * 0.5f;
                            // Each quarter is tested again at the next depth, so only pieces still
                            // near the camera keep splitting.
                            int d = depth + 1;
                            split(ax, ay, az, ar, ag, ab, aa, mx, my, mz, mr, mg, mb, ma, ox, oy, oz, or, og, ob, oa, d);
                            split(mx, my, mz, mr, mg, mb, ma, bx, by, bz, br, bg, bb, ba, nx, ny, nz, nr, ng, nb, na, d);
                            split(ox, oy, oz, or, og, ob, oa, nx, ny, nz, nr, ng, nb, na, cx, cy, cz, cr, cg, cb, ca, d);
                            split(mx, my, mz, mr, mg, mb, ma, nx, ny, nz, nr, ng, nb, na, ox, oy, oz, or, og, ob, oa, d);
                            return;
                        }
                    }
                }
            }
            // Checked again here because earlier siblings of a split may already have spent the
            // budget.
            if (budget <= 0) return;
            // One unit per triangle, whether or not the reversed copy is written.
            budget--;
            put(ax, ay, az, ar, ag, ab, aa);
            put(bx, by, bz, br, bg, bb, ba);
            put(cx, cy, cz, cr, cg, cb, ca);
            // Quad buffers take a degenerate fourth vertex.
            if (quads) put(cx, cy, cz, cr, cg, cb, ca);
            // The reversed copy makes the triangle visible from both sides whatever the layer's
            // culling; billboards face the camera and skip it.
            if (oneWinding) return;
            put(ax, ay, az, ar, ag, ab, aa);
            put(cx, cy, cz, cr, cg, cb, ca);
            put(bx, by, bz, br, bg, bb, ba);
            if (quads) put(bx, by, bz, br, bg, bb, ba);
        }

        private static double sq(double x, double y, double z) {
            return x * x + y * y + z * z;
        }

        /** Squared distance from the camera to the nearest point of triangle abc. */
        private double nearestSq(double ax, double ay, double az, double bx, double by, double bz, double cx,
                                 double cy, double cz) {
            // Finds the closest point by testing, in order, the regions around vertex a, vertex b,
            // edge ab, vertex c, edge ac and edge bc, and falls back to the face interior.
            double abx = bx - ax;
            double aby = by - ay;
            double abz = bz - az;
            double acx = cx - ax;
            double acy = cy - ay;
            double acz = cz - az;
            double apx = ex - ax;
            double apy = ey - ay;
            double apz = ez - az;
            double d1 = abx * apx + aby * apy + abz * apz;
            double d2 = acx * apx + acy * apy + acz * apz;
            // The camera projects behind a along both edges, so a is the closest point.
            if (d1 <= 0.0 && d2 <= 0.0) return sq(apx, apy, apz);
            double bpx = ex - bx;
            double bpy = ey - by;
            double bpz = ez - bz;
            double d3 = abx * bpx + aby * bpy + abz * bpz;
            double d4 = acx * bpx + acy * bpy + acz * bpz;
            // Closest to vertex b.
            if (d3 >= 0.0 && d4 <= d3) return sq(bpx, bpy, bpz);
            double vc = d1 * d4 - d3 * d2;
            // Closest to a point on edge ab at parameter v.
            if (vc <= 0.0 && d1 >= 0.0 && d3 <= 0.0) {
                double v = d1 / (d1 - d3);
                return sq(apx - abx * v, apy - aby * v, apz - abz * v);
            }
            double cpx = ex - cx;
            double cpy = ey - cy;
            double cpz = ez - cz;
            double d5 = abx * cpx + aby * cpy + abz * cpz;
            double d6 = acx * cpx + acy * cpy + acz * cpz;
            // Closest to vertex c.
            if (d6 >= 0.0 && d5 <= d6) return sq(cpx, cpy, cpz);
            double vb = d5 * d2 - d1 * d6;
            // Closest to a point on edge ac at parameter w.
            if (vb <= 0.0 && d2 >= 0.0 && d6 <= 0.0) {
                double w = d2 / (d2 - d6);
                return sq(apx - acx * w, apy - acy * w, apz - acz * w);
            }
            double va = d3 * d6 - d5 * d4;
            // Closest to a point on edge bc.
            if (va <= 0.0 && d4 - d3 >= 0.0 && d5 - d6 >= 0.0) {
                double w = (d4 - d3) / (d4 - d3 + (d5 - d6));
                return sq(bpx - (cx - bx) * w, bpy - (cy - by) * w, bpz - (cz - bz) * w);
            }
            // Inside the face: barycentric weights v and w give the closest point.
            double denom = 1.0 / (va + vb + vc);
            double v = vb * denom;
            double w = vc * denom;
            return sq(apx - abx * v - acx * w, apy - aby * v - acy * w, apz - abz * v - acz * w);
        }

        void tri(Vec3 a, Vec3 b, Vec3 c, Rgba ka, Rgba kb, Rgba kc) {
            triD(a.x, a.y, a.z, ka.r, ka.g, ka.b, ka.a, b.x, b.y, b.z, kb.r, kb.g, kb.b, kb.a, c.x, c.y, c.z, kc.r,
                    kc.g, kc.b, kc.a);
        }

        /**
         * Split along the a–c diagonal; the corners must go round the quad in order.
         */
        void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, Rgba ka, Rgba kb, Rgba kc, Rgba kd) {
            tri(a, b, c, ka, kb, kc);
            tri(a, c, d, ka, kc, kd);
        }

        /**
         * Stages corner i; its alpha is the colour's alpha times the extra factor, clamped to
         * 0..1.
         */
        void corner(int i, double x, double y, double z, Rgba k, float alpha) {
            qx[i] = x;
            qy[i] = y;
            qz[i] = z;
            qr[i] = k.r;
            qg[i] = k.g;
            qb[i] = k.b;
            qa[i] = Mth.clamp(k.a * alpha, 0f, 1f);
        }

        /**
         * Emits the staged corners 0 to 3 as two triangles sharing the 0–2 diagonal.
         */
        void quadNow() {
            triD(qx[0], qy[0], qz[0], qr[0], qg[0], qb[0], qa[0], qx[1], qy[1], qz[1], qr[1], qg[1], qb[1], qa[1],
                    qx[2], qy[2], qz[2], qr[2], qg[2], qb[2], qa[2]);
            triD(qx[0], qy[0], qz[0], qr[0], qg[0], qb[0], qa[0], qx[2], qy[2], qz[2], qr[2], qg[2], qb[2], qa[2],
                    qx[3], qy[3], qz[3], qr[3], qg[3], qb[3], qa[3]);
        }

        void voidQuad(Vec3 a, Vec3 b, Vec3 c, Vec3 d) {
            voidQuadD(a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z, d.x, d.y, d.z);
        }

        private void voidQuadD(double ax, double ay, double az, double bx, double by, double bz, double cx,
                               double cy, double cz, double dx, double dy, double dz) {
            // Void quads have no colour and no fade; with fog on, a quad is dropped only when all
            // four corners lie past the fog end.
            if (budget <= 0 || !Double.isFinite(ax + ay + az + bx + by + bz + cx + cy + cz + dx + dy + dz)) return;
            if (fogEnd < 1E09) {
                // Skip quads entirely inside the fog.
                double f2 = fogEnd * fogEnd;
                if (sq(ax - ex, ay - ey, az - ez) > f2 && sq(bx - ex, by - ey, bz - ez) > f2
                        && sq(cx - ex, cy - ey, cz - ez) > f2 && sq(dx - ex, dy - ey, dz - ez) > f2) {
                    return;
                }
            }
            // One budget unit pays for both windings of the quad.
            budget--;
            // Written once in order and once reversed, so the quad shows from both sides.
            point(ax, ay, az);
            point(bx, by, bz);
            point(cx, cy, cz);
            point(dx, dy, dz);
            point(dx, dy, dz);
            point(cx, cy, cz);
            point(bx, by, bz);
            point(ax, ay, az);
        }

        /** Two unit vectors spanning the plane perpendicular to {@code normal}. */
        static Vec3[] basis(Vec3 normal) {
            // A zero normal falls back to up. Near-vertical normals are crossed with the x axis
            // instead of up, because crossing two nearly parallel vectors gives no usable
            // direction.
            Vec3 n = normal.lengthSqr() < 1e-12 ? UP : normal.normalize();
            Vec3 u = Math.abs(n.y) < 0.99 ? n.cross(UP).normalize() : n.cross(new Vec3(1.0, 0.0, 0.0)).normalize();
            Vec3 w = n.cross(u).normalize();
            return new Vec3[]{u, w};
        }

        /** Sets {@link #fu} and {@link #fw} to a camera-facing basis at the given point. */
        private boolean facing(double x, double y, double z) {
            // u is the horizontal perpendicular (−nz, 0, nx) of the view ray n and w is u × n, so
            // the billboard is perpendicular to the line of sight and its u axis stays level.
            double nx = x - ex;
            double ny = y - ey;
            double nz = z - ez;
            double d = Math.sqrt(nx * nx + ny * ny + nz * nz);
            facingDistance = d;
            // With the camera at the centre there is no view ray; callers draw nothing.
            if (d < 0.0001) return false;
            nx /= d;
            ny /= d;
            nz /= d;
            double ux = -nz;
            double uz = nx;
            double ul = Math.sqrt(ux * ux + uz * uz);
            double uy = 0.0;
            // Guards the straight up or down view, where the horizontal part of the view ray
            // vanishes.
            if (ul < 0.0001) {
                // Looking straight up or down: fall back to the camera's left axis.
                ux = left.x;
                uy = 0.0;
                uz = left.z;
                ul = Math.sqrt(ux * ux + uz * uz);
                if (ul < 0.0001) {
                    ux = 1.0;
                    uz = 0.0;
                    ul = 1.0;
                }
            }
            ux /= ul;
            uz /= ul;
            fu[0] = ux;
            fu[1] = uy;
            fu[2] = uz;
            // u and n are orthonormal, so this cross product is already a unit vector.
            fw[0] = uy * nz - uz * ny;
            fw[1] = uz * nx - ux * nz;
            fw[2] = ux * ny - uy * nx;
            return true;
        }

        boolean face(Vec3 c) {
            return facing(c.x, c.y, c.z);
        }

        double faceU(int i) {
            return fu[i];
        }

        double faceW(int i) {
            return fw[i];
        }

        double faceDistance() {
            return facingDistance;
        }

        /** Fades a billboard out when the camera is inside it. */
        private static float insideFade(double d, double radius) {
            // 0 while the camera is within a quarter of the radius, full from one radius out:
            // radius 4 at distance 2.5 gives smooth(0.5) = 0.5.
            return smooth((float) ((d - 0.25 * radius) / (0.75 * radius)));
        }

        /**
         * A flat annulus in the plane perpendicular to normal; both radii apply along both axes.
         */
        void ring(Vec3 center, Vec3 normal, double rIn, double rOut, int segments, Rgba kIn, Rgba kOut) {
            Vec3[] b = basis(normal);
            ringIn(center, b[0], b[1], rIn, rOut, rIn, rOut, segments, kIn, kOut);
        }

        /**
         * Separate radii along u and w allow elliptical rings.
         */
        void ringIn(Vec3 center, Vec3 u, Vec3 w, double rInU, double rOutU, double rInW, double rOutW, int segments,
                    Rgba kIn, Rgba kOut) {
            ringD(center.x, center.y, center.z, u.x, u.y, u.z, w.x, w.y, w.z, rInU, rOutU, rInW, rOutW, segments,
                    kIn.r, kIn.g, kIn.b, kIn.a, kOut.r, kOut.g, kOut.b, kOut.a);
        }

        private void ringD(double cx, double cy, double cz, double ux, double uy, double uz, double wx, double wy,
                           double wz, double rInU, double rOutU, double rInW, double rOutW, int segments, float ir,
                           float ig, float ib, float ia, float or, float og, float ob, float oa) {
            // Rings that are invisible at both edges are skipped.
            if (ia <= 0.002f && oa <= 0.002f) return;
            int n = Mth.clamp(segments, 3, 256);
            double[] cs = cos(n);
            double[] sn = sin(n);
            // With no inner radius the ring is a triangle fan.
            boolean fan = rInU <= 1e-06 && rInW <= 1e-06;
            // Stops mid-ring when the budget is spent; ring callers check room first.
            for (int i = 0; i < n && budget > 0; i++) {
                double c0 = cs[i];
                double s0 = sn[i];
                double c1 = cs[i + 1];
                double s1 = sn[i + 1];
                double o0x = cx + ux * c0 * rOutU + wx * s0 * rOutW;
                double o0y = cy + uy * c0 * rOutU + wy * s0 * rOutW;
                double o0z = cz + uz * c0 * rOutU + wz * s0 * rOutW;
                double o1x = cx + ux * c1 * rOutU + wx * s1 * rOutW;
                double o1y = cy + uy * c1 * rOutU + wy * s1 * rOutW;
                double o1z = cz + uz * c1 * rOutU + wz * s1 * rOutW;
                if (fan) {
                    // The centre takes the inner colour and the rim the outer.
                    triD(cx, cy, cz, ir, ig, ib, ia, o0x, o0y, o0z, or, og, ob, oa, o1x, o1y, o1z, or, og, ob, oa);
                } else {
                    double i0x = cx + ux * c0 * rInU + wx * s0 * rInW;
                    double i0y = cy + uy * c0 * rInU + wy * s0 * rInW;
                    double i0z = cz + uz * c0 * rInU + wz * s0 * rInW;
                    double i1x = cx + ux * c1 * rInU + wx * s1 * rInW;
                    double i1y = cy + uy * c1 * rInU + wy * s1 * rInW;
                    double i1z = cz + uz * c1 * rInU + wz * s1 * rInW;
                    // Two triangles per segment join the inner and outer arcs.
                    triD(i0x, i0y, i0z, ir, ig, ib, ia, o0x, o0y, o0z, or, og, ob, oa, o1x, o1y, o1z, or, og, ob, oa);
                    triD(i0x, i0y, i0z, ir, ig, ib, ia, o1x, o1y, o1z, or, og, ob, oa, i1x, i1y, i1z, ir, ig, ib, ia);
                }
            }
        }

        /**
         * Draws two rings back to back: transparent to full toward the radius, then full to
         * transparent beyond it. Radius 10 with width 0.8 fades in over 9.2..10 and out over
         * 10..10.8.
         */
        void softRing(Vec3 center, Vec3 normal, double radius, double width, Rgba k, int segments) {
            Rgba clear = k.alpha(0f);
            ring(center, normal, Math.max(0.0, radius - width), radius, segments, clear, k);
            ring(center, normal, radius, radius + width, segments, k, clear);
        }

        /**
         * A camera-facing ring that fades once the camera gets within its radius: 0 at half the
         * larger radius, full at the radius itself.
         */
        void billboardRing(Vec3 center, double rx, double ry, double width, Rgba k, int segments) {
            if (!facing(center.x, center.y, center.z)) return;
            double r = Math.max(rx, ry);
            float a = k.a * smooth((float) ((facingDistance - 0.5 * r) / (0.5 * r)));
            if (a <= 0.002f) return;
            // Reserves four triangles per segment, for two rings of two triangles each, before
            // drawing: 24 segments need 96.
            if (!room(Mth.clamp(segments, 3, 256) * 4)) return;
            double ux = fu[0];
            double uy = fu[1];
            double uz = fu[2];
            double wx = fw[0];
            double wy = fw[1];
            double wz = fw[2];
            // The winding flag is held only around these calls and then cleared, because every
            // later triangle reads it.
            oneWinding = true;
            ringD(center.x, center.y, center.z, ux, uy, uz, wx, wy, wz, Math.max(0.0, rx - width), rx,
                    Math.max(0.0, ry - width), ry, segments, k.r, k.g, k.b, 0f, k.r, k.g, k.b, a);
            ringD(center.x, center.y, center.z, ux, uy, uz, wx, wy, wz, rx, rx + width, ry, ry + width, segments,
                    k.r, k.g, k.b, a, k.r, k.g, k.b, 0f);
            oneWinding = false;
        }

        void billboardAnnulus(Vec3 center, double rIn, double rOut, Rgba kIn, Rgba kOut, int segments) {
            // Needs two triangles per segment; it does not fade when the camera is inside it.
            if (!facing(center.x, center.y, center.z) || !room(Mth.clamp(segments, 3, 256) * 2)) return;
            oneWinding = true;
            ringD(center.x, center.y, center.z, fu[0], fu[1], fu[2], fw[0], fw[1], fw[2], rIn, rOut, rIn, rOut,
                    segments, kIn.r, kIn.g, kIn.b, kIn.a, kOut.r, kOut.g, kOut.b, kOut.a);
            oneWinding = false;
        }

        void flare(Vec3 center, double radius, Rgba k) {
            // A fan from full alpha at the centre to clear at the rim, costing 16 triangles.
            if (radius <= 0.01 || !facing(center.x, center.y, center.z)) return;
            // Fades as the camera enters the flare; a result that is too faint is dropped per
            // triangle by triD.
            float a = k.a * insideFade(facingDistance, radius);
            if (!room(16)) return;
            oneWinding = true;
            ringD(center.x, center.y, center.z, fu[0], fu[1], fu[2], fw[0], fw[1], fw[2], 0.0, radius, 0.0, radius,
                    16, k.r, k.g, k.b, a, k.r, k.g, k.b, 0f);
            oneWinding = false;
        }

        /**
         * A soft camera-facing disc built from concentric rings weighted by the alpha profile.
         */
        void glowBall(Vec3 center, double radius, Rgba k, int segments) {
            if (radius <= 0.01 || k.a <= 0.002f || !Double.isFinite(radius)
                    || !facing(center.x, center.y, center.z)) {
                return;
            }
            float a = k.a * insideFade(facingDistance, radius);
            if (a <= 0.002f) return;
            // Three rings under 8 blocks, five above. Segments are at least 16 + 0.6·radius
            // (capped at 96) or the requested count, whichever is more.
            float[] p = radius < 8.0 ? PROFILE3 : PROFILE5;
            int segs = Mth.clamp(Math.max(segments, Math.min(96, 16 + (int) (radius * 0.6))), 3, 256);
            int rings = p.length - 1;
            // The inner ring is a fan of one triangle per segment and each other ring needs two:
            // radius 4 with 24 segments needs 24·5 = 120 triangles.
            if (!room(segs * (2 * rings - 1))) return;
            double ux = fu[0];
            double uy = fu[1];
            double uz = fu[2];
            double wx = fw[0];
            double wy = fw[1];
            double wz = fw[2];
            oneWinding = true;
            // Ring i spans radius·i/rings to radius·(i+1)/rings, with the profile's alpha at each
            // edge.
            for (int i = 0; i < rings && budget > 0; i++) {
                double r0 = radius * i / rings;
                double r1 = radius * (i + 1) / rings;
                ringD(center.x, center.y, center.z, ux, uy, uz, wx, wy, wz, r0, r1, r0, r1, segs, k.r, k.g, k.b,
                        a * p[i], k.r, k.g, k.b, a * p[i + 1]);
            }
            oneWinding = false;
        }

        /**
         * Caps detail at 40 segments.
         */
        void puff(Vec3 center, double radius, Rgba k) {
            puff(center, radius, k, 40);
        }

        /** A soft camera-facing disc whose detail follows its apparent size. */
        boolean puff(Vec3 center, double radius, Rgba k, int maxSegments) {
            // Like glowBall, but detail follows apparent size, and it returns whether anything was
            // drawn.
            if (radius <= 0.01 || k.a <= 0.002f || !Double.isFinite(radius)
                    || !facing(center.x, center.y, center.z)) {
                return false;
            }
            float a = k.a * insideFade(facingDistance, radius);
            if (a <= 0.002f) return false;
            // Apparent size is radius over distance, at most 1. Radius 2 seen from 40 blocks gives
            // 0.05: the three-ring profile with 12 segments.
            double apparent = radius / Math.max(facingDistance, radius);
            float[] p = apparent < 0.04 ? PROFILE2 : apparent < 0.12 ? PROFILE3 : PROFILE5;
            int segs = Mth.clamp(8 + (int) (apparent * 80.0), 8, Math.max(8, maxSegments));
            int rings = p.length - 1;
            // Checks room for the whole disc first, so a disc is either drawn whole or not at all.
            if (!room(segs * (2 * rings - 1))) return false;
            double ux = fu[0];
            double uy = fu[1];
            double uz = fu[2];
            double wx = fw[0];
            double wy = fw[1];
            double wz = fw[2];
            oneWinding = true;
            for (int i = 0; i < rings; i++) {
                double r0 = radius * i / rings;
                double r1 = radius * (i + 1) / rings;
                ringD(center.x, center.y, center.z, ux, uy, uz, wx, wy, wz, r0, r1, r0, r1, segs, k.r, k.g, k.b,
                        a * p[i], k.r, k.g, k.b, a * p[i + 1]);
            }
            oneWinding = false;
            return true;
        }

        /**
         * A world-oriented soft disc in the plane perpendicular to normal; it is not a billboard,
         * so it writes both windings.
         */
        void disc(Vec3 center, Vec3 normal, double radius, Rgba k, int segments) {
            if (radius <= 0.01 || k.a <= 0.002f) return;
            Vec3[] b = basis(normal);
            float[] p = radius < 8.0 ? PROFILE3 : PROFILE5;
            int segs = Mth.clamp(Math.max(segments, Math.min(96, 16 + (int) (radius * 0.6))), 3, 256);
            int rings = p.length - 1;
            // Reserves the whole disc, counting the fan ring as one triangle per segment.
            if (!room(segs * (2 * rings - 1))) return;
            for (int i = 0; i < rings && budget > 0; i++) {
                double r0 = radius * i / rings;
                double r1 = radius * (i + 1) / rings;
                ringD(center.x, center.y, center.z, b[0].x, b[0].y, b[0].z, b[1].x, b[1].y, b[1].z, r0, r1, r0, r1,
                        segs, k.r, k.g, k.b, k.a * p[i], k.r, k.g, k.b, k.a * p[i + 1]);
            }
        }

        /** A soft disc draped over given heights, indexed [ring][segment]. */
        void groundDisc(Vec3 center, double radius, Rgba k, double[][] heights, double lift) {
            // heights are absolute y values indexed [ring][segment]; ring 0 is the centre and the
            // last segment entry repeats the first to close the loop.
            int rings = heights.length - 1;
            int segs = heights[0].length - 1;
            if (rings < 1 || segs < 3 || k.a <= 0.002f || !room(rings * segs * 2)) return;
            double[] cs = cos(segs);
            double[] sn = sin(segs);
            for (int i = 0; i < rings && budget > 0; i++) {
                double r0 = radius * i / rings;
                double r1 = radius * (i + 1) / rings;
                float q0 = (float) i / rings;
                float q1 = (float) (i + 1) / rings;
                // Same (1 − q²)² falloff as profile, computed per ring because the ring count
                // comes from the height grid.
                float a0 = k.a * (1f - q0 * q0) * (1f - q0 * q0);
                float a1 = k.a * (1f - q1 * q1) * (1f - q1 * q1);
                for (int j = 0; j < segs; j++) {
                    double x00 = center.x + cs[j] * r0;
                    double z00 = center.z + sn[j] * r0;
                    double x01 = center.x + cs[j + 1] * r0;
                    double z01 = center.z + sn[j + 1] * r0;
                    double x10 = center.x + cs[j] * r1;
                    double z10 = center.z + sn[j] * r1;
                    double x11 = center.x + cs[j + 1] * r1;
                    double z11 = center.z + sn[j + 1] * r1;
                    double y00 = heights[i][j] + lift;
                    double y01 = heights[i][j + 1] + lift;
                    double y10 = heights[i + 1][j] + lift;
                    double y11 = heights[i + 1][j + 1] + lift;
                    // Two triangles per cell between rings i and i+1 and segments j and j+1.
                    triD(x00, y00, z00, k.r, k.g, k.b, a0, x10, y10, z10, k.r, k.g, k.b, a1, x11, y11, z11, k.r,
                            k.g, k.b, a1);
                    triD(x00, y00, z00, k.r, k.g, k.b, a0, x11, y11, z11, k.r, k.g, k.b, a1, x01, y01, z01, k.r,
                            k.g, k.b, a0);
                }
            }
        }

        /** A soft horizontal ring whose height follows {@code heights}, offsets from the centre per segment. */
        void groundRing(Vec3 center, double radius, double width, Rgba k, double[] heights) {
            // heights are offsets from center.y at each segment edge, one more than the segment
            // count, with the last entry closing the loop.
            int segments = heights.length - 1;
            if (segments < 3 || k.a <= 0.002f) return;
            double[] cs = cos(segments);
            double[] sn = sin(segments);
            // The inner edge never goes below radius 0.
            double rIn = Math.max(0.0, radius - width);
            double rOut = radius + width;
            float a = k.a;
            for (int i = 0; i < segments && budget > 0; i++) {
                double c0 = cs[i];
                double s0 = sn[i];
                double c1 = cs[i + 1];
                double s1 = sn[i + 1];
                double y0 = center.y + heights[i];
                double y1 = center.y + heights[i + 1];
                double in0x = center.x + c0 * rIn;
                double in0z = center.z + s0 * rIn;
                double mid0x = center.x + c0 * radius;
                double mid0z = center.z + s0 * radius;
                double out0x = center.x + c0 * rOut;
                double out0z = center.z + s0 * rOut;
                double in1x = center.x + c1 * rIn;
                double in1z = center.z + s1 * rIn;
                double mid1x = center.x + c1 * radius;
                double mid1z = center.z + s1 * radius;
                double out1x = center.x + c1 * rOut;
                double out1z = center.z + s1 * rOut;
                // Four triangles per segment: inner edge (clear) to mid-line (full), then mid-line
                // to outer edge (clear).
                triD(in0x, y0, in0z, k.r, k.g, k.b, 0f, mid0x, y0, mid0z, k.r, k.g, k.b, a, mid1x, y1, mid1z, k.r,
                        k.g, k.b, a);
                triD(in0x, y0, in0z, k.r, k.g, k.b, 0f, mid1x, y1, mid1z, k.r, k.g, k.b, a, in1x, y1, in1z, k.r,
                        k.g, k.b, 0f);
                triD(mid0x, y0, mid0z, k.r, k.g, k.b, a, out0x, y0, out0z, k.r, k.g, k.b, 0f, out1x, y1, out1z,
                        k.r, k.g, k.b, 0f);
                triD(mid0x, y0, mid0z, k.r, k.g, k.b, a, out1x, y1, out1z, k.r, k.g, k.b, 0f, mid1x, y1, mid1z,
                        k.r, k.g, k.b, a);
            }
        }

        /** A camera-facing tapered strip, bright along its centre line. */
        void streak(Vec3 from, Vec3 to, double widthFrom, double widthTo, Rgba kFrom, Rgba kTo) {
            // The side vector is perpendicular to both the streak and the view ray at its
            // midpoint, so the strip faces the camera. Seen end-on it falls back to a horizontal
            // side; a vertical streak seen end-on is skipped.
            Vec3 direction = to.subtract(from);
            if (direction.lengthSqr() < 1e-08) return;
            Vec3 side = direction.cross(toCamera(from.add(to).scale(0.5)));
            if (side.lengthSqr() < 1e-08) side = direction.cross(UP);
            if (side.lengthSqr() < 1e-08) return;
            side = side.normalize();
            strip(from, to, side, side, widthFrom, widthTo, kFrom, kTo);
        }

        /** Like {@link #streak}, but lying flat in the horizontal plane. */
        void flatStreak(Vec3 from, Vec3 to, double widthFrom, double widthTo, Rgba kFrom, Rgba kTo) {
            // The side is horizontal, so the strip lies flat; a purely vertical direction has no
            // horizontal side and is skipped.
            Vec3 direction = to.subtract(from);
            Vec3 side = direction.cross(UP);
            if (side.lengthSqr() < 1e-08) return;
            side = side.normalize();
            strip(from, to, side, side, widthFrom, widthTo, kFrom, kTo);
        }

        private Vec3 toCamera(Vec3 p) {
            return camera.subtract(p);
        }

        private void strip(Vec3 from, Vec3 to, Vec3 sideFrom, Vec3 sideTo, double widthFrom, double widthTo,
                           Rgba kFrom, Rgba kTo) {
            stripD(from.x, from.y, from.z, to.x, to.y, to.z, sideFrom.x, sideFrom.y, sideFrom.z, sideTo.x, sideTo.y,
                    sideTo.z, widthFrom, widthTo, kFrom.r, kFrom.g, kFrom.b, kFrom.a, kTo.r, kTo.g, kTo.b, kTo.a);
        }

        private void stripD(double fx, double fy, double fz, double tx, double ty, double tz, double sfx,
                            double sfy, double sfz, double stx, double sty, double stz, double wf, double wt,
                            float fr, float fg, float fb, float fa, float tr, float tg, float tb, float ta) {
            // Each end is widened to both sides. The centre line carries the colour, the outer
            // edges are clear, and two triangles on each side make four in all.
            double fax = fx + sfx * wf;
            double fay = fy + sfy * wf;
            double faz = fz + sfz * wf;
            double fbx = fx - sfx * wf;
            double fby = fy - sfy * wf;
            double fbz = fz - sfz * wf;
            double tax = tx + stx * wt;
            double tay = ty + sty * wt;
            double taz = tz + stz * wt;
            double tbx = tx - stx * wt;
            double tby = ty - sty * wt;
            double tbz = tz - stz * wt;
            triD(fax, fay, faz, fr, fg, fb, 0f, fx, fy, fz, fr, fg, fb, fa, tx, ty, tz, tr, tg, tb, ta);
            triD(fax, fay, faz, fr, fg, fb, 0f, tx, ty, tz, tr, tg, tb, ta, tax, tay, taz, tr, tg, tb, 0f);
            triD(fx, fy, fz, fr, fg, fb, fa, fbx, fby, fbz, fr, fg, fb, 0f, tbx, tby, tbz, tr, tg, tb, 0f);
            triD(fx, fy, fz, fr, fg, fb, fa, tbx, tby, tbz, tr, tg, tb, 0f, tx, ty, tz, tr, tg, tb, ta);
        }

        /**
         * Each point's side comes from the central-difference tangent crossed with up (flat) or
         * the view ray, so neighbouring segments share edges. Degenerate sides fall back to up.
         * widths and colors need at least as many entries as points.
         */
        void ribbon(List<Vec3> points, double[] widths, Rgba[] colors, boolean flat) {
            int n = points.size();
            if (n < 2) return;
            Vec3[] sides = new Vec3[n];
            for (int i = 0; i < n; i++) {
                Vec3 tangent = points.get(Math.min(n - 1, i + 1)).subtract(points.get(Math.max(0, i - 1)));
                Vec3 side = tangent.cross(flat ? UP : toCamera(points.get(i)));
                sides[i] = side.lengthSqr() < 1e-08 ? UP : side.normalize();
            }
            for (int i = 0; i < n - 1; i++) {
                strip(points.get(i), points.get(i + 1), sides[i], sides[i + 1], widths[i], widths[i + 1], colors[i],
                        colors[i + 1]);
            }
        }

        /**
         * The same as ribbon but on raw arrays with one colour whose alpha is scaled per point; it
         * stops as soon as the budget is spent.
         */
        void ribbonD(double[] px, double[] py, double[] pz, double[] widths, float[] alphas, int n, Rgba k) {
            if (n < 2) return;
            double psx = 0.0;
            double psy = 0.0;
            double psz = 0.0;
            for (int i = 0; i < n && budget > 0; i++) {
                int a = Math.max(0, i - 1);
                int b = Math.min(n - 1, i + 1);
                double tx = px[b] - px[a];
                double ty = py[b] - py[a];
                double tz = pz[b] - pz[a];
                double vx = ex - px[i];
                double vy = ey - py[i];
                double vz = ez - pz[i];
                double sx = ty * vz - tz * vy;
                double sy = tz * vx - tx * vz;
                double sz = tx * vy - ty * vx;
                double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
                if (sl < 1e-08) {
                    sx = 0.0;
                    sy = 1.0;
                    sz = 0.0;
                } else {
                    sx /= sl;
                    sy /= sl;
                    sz /= sl;
                }
                // Segment i − 1 to i is emitted once the side at i is known; the previous side is
                // carried in psx, psy and psz.
                if (i > 0) {
                    stripD(px[i - 1], py[i - 1], pz[i - 1], px[i], py[i], pz[i], psx, psy, psz, sx, sy, sz,
                            widths[i - 1], widths[i], k.r, k.g, k.b, k.a * alphas[i - 1], k.r, k.g, k.b,
                            k.a * alphas[i]);
                }
                psx = sx;
                psy = sy;
                psz = sz;
            }
        }

        /**
         * Ten latitude bands of sixteen quads.
         */
        void voidSphere(Vec3 center, double radius) {
            voidSphere(center, radius, 10, 16);
        }

        void voidSphere(Vec3 center, double radius, int lat, int lon) {
            // Bands run from the south pole to the north; quads touching a pole collapse to
            // triangles with two equal corners.
            if (radius <= 0.01 || !Double.isFinite(radius)) return;
            double[] cl = cos(lon);
            double[] sl = sin(lon);
            for (int i = 0; i < lat && budget > 0; i++) {
                double t0 = Math.PI * i / lat - Math.PI / 2;
                double t1 = Math.PI * (i + 1) / lat - Math.PI / 2;
                double c0 = Math.cos(t0) * radius;
                double y0 = center.y + Math.sin(t0) * radius;
                double c1 = Math.cos(t1) * radius;
                double y1 = center.y + Math.sin(t1) * radius;
                for (int j = 0; j < lon; j++) {
                    voidQuadD(center.x + cl[j] * c0, y0, center.z + sl[j] * c0, center.x + cl[j + 1] * c0, y0,
                            center.z + sl[j + 1] * c0, center.x + cl[j + 1] * c1, y1, center.z + sl[j + 1] * c1,
                            center.x + cl[j] * c1, y1, center.z + sl[j] * c1);
                }
            }
        }

        /**
         * heights are absolute like in groundDisc; the budget is checked per quad inside
         * voidQuadD.
         */
        void voidGroundDisc(Vec3 center, double radius, double[][] heights, double lift) {
            int rings = heights.length - 1;
            int segs = heights[0].length - 1;
            if (radius <= 0.01 || rings < 1 || segs < 3) return;
            double[] cs = cos(segs);
            double[] sn = sin(segs);
            for (int i = 0; i < rings; i++) {
                double r0 = radius * i / rings;
                double r1 = radius * (i + 1) / rings;
                for (int j = 0; j < segs; j++) {
                    voidQuadD(center.x + cs[j] * r0, heights[i][j] + lift, center.z + sn[j] * r0,
                            center.x + cs[j] * r1, heights[i + 1][j] + lift, center.z + sn[j] * r1,
                            center.x + cs[j + 1] * r1, heights[i + 1][j + 1] + lift, center.z + sn[j + 1] * r1,
                            center.x + cs[j + 1] * r0, heights[i][j + 1] + lift, center.z + sn[j + 1] * r0);
                }
            }
        }

        /**
         * Each wedge is a quad whose last two corners coincide, forming a triangle from the
         * centre.
         */
        void voidDisc(Vec3 center, Vec3 normal, double radius, int segments) {
            if (radius <= 0.01 || !Double.isFinite(radius)) return;
            Vec3[] b = basis(normal);
            int n = Mth.clamp(segments, 3, 256);
            double[] cs = cos(n);
            double[] sn = sin(n);
            for (int i = 0; i < n; i++) {
                double p0x = center.x + (b[0].x * cs[i] + b[1].x * sn[i]) * radius;
                double p0y = center.y + (b[0].y * cs[i] + b[1].y * sn[i]) * radius;
                double p0z = center.z + (b[0].z * cs[i] + b[1].z * sn[i]) * radius;
                double p1x = center.x + (b[0].x * cs[i + 1] + b[1].x * sn[i + 1]) * radius;
                double p1y = center.y + (b[0].y * cs[i + 1] + b[1].y * sn[i + 1]) * radius;
                double p1z = center.z + (b[0].z * cs[i + 1] + b[1].z * sn[i + 1]) * radius;
                voidQuadD(center.x, center.y, center.z, p0x, p0y, p0z, p1x, p1y, p1z, p1x, p1y, p1z);
            }
        }

        /**
         * A camera-facing ellipse: rx along the level u axis and ry along w; 20 wedges.
         */
        void voidEllipse(Vec3 center, double rx, double ry) {
            if (!facing(center.x, center.y, center.z)) return;
            int segments = 20;
            double[] cs = cos(segments);
            double[] sn = sin(segments);
            for (int i = 0; i < segments; i++) {
                double p0x = center.x + fu[0] * cs[i] * rx + fw[0] * sn[i] * ry;
                double p0y = center.y + fu[1] * cs[i] * rx + fw[1] * sn[i] * ry;
                double p0z = center.z + fu[2] * cs[i] * rx + fw[2] * sn[i] * ry;
                double p1x = center.x + fu[0] * cs[i + 1] * rx + fw[0] * sn[i + 1] * ry;
                double p1y = center.y + fu[1] * cs[i + 1] * rx + fw[1] * sn[i + 1] * ry;
                double p1z = center.z + fu[2] * cs[i + 1] * rx + fw[2] * sn[i + 1] * ry;
                voidQuadD(center.x, center.y, center.z, p0x, p0y, p0z, p1x, p1y, p1z, p1x, p1y, p1z);
            }
        }

        /**
         * Each segment gets its own side vector, so segments do not share edges. Segments seen
         * end-on are skipped, and widths needs one entry per point.
         */
        void voidStrip(Vec3[] points, double[] widths) {
            int n = points.length;
            for (int i = 0; i < n - 1; i++) {
                Vec3 a = points[i];
                Vec3 b = points[i + 1];
                Vec3 side = b.subtract(a).cross(toCamera(a.add(b).scale(0.5)));
                if (side.lengthSqr() < 1e-08) continue;
                side = side.normalize();
                voidQuad(a.add(side.scale(widths[i])), a.subtract(side.scale(widths[i])),
                        b.subtract(side.scale(widths[i + 1])), b.add(side.scale(widths[i + 1])));
            }
        }
    }

    // --------------------------------------------------------------------------------------
    //  Effects
    // --------------------------------------------------------------------------------------

    interface Effect {
        /** @return true when finished. */
        boolean tick(ClientLevel level);

        /**
         * Each render hook is one pass of onRenderLevel; an effect may draw in several, and hooks
         * it leaves alone draw nothing. tick runs once per unpaused client tick and returns true
         * to be removed.
         */
        default void renderModels(MultiBufferSource.BufferSource buffers, Vec3 camera, float partialTick) {}

        default void renderVoid(Geo g, float partialTick) {}

        default void renderShade(Geo g, float partialTick) {}

        default void renderGlow(Geo g, float partialTick) {}

        default void renderLight(Geo g, float partialTick) {}
    }

    /**
     * Waits out its delay in ticks, plays once at the source position, then finishes.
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
            // A delay of 10 plays on the tenth tick; 0 or 1 plays on the first.
            if (--delay > 0) return false;
            sound(level, at, sound, volume, pitch);
            return true;
        }
    }

    static final class Flare implements Effect {
        private final Vec3 at;
        private final double radius;
        private final int life;
        private final Rgba color;
        private int age;
        private boolean light;

        Flare(Vec3 at, double radius, int life, Rgba color) {
            this.at = at;
            this.radius = radius;
            // At least one tick of life, so the fade never divides by zero.
            this.life = Math.max(1, life);
            this.color = color;
        }

        /**
         * Moves drawing from the glow pass to the additive light pass; it returns this for
         * chaining.
         */
        Flare light() {
            this.light = true;
            return this;
        }

        @Override
        public boolean tick(ClientLevel level) {
            return ++age >= life;
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            if (!light) draw(g, partialTick);
        }

        @Override
        public void renderLight(Geo g, float partialTick) {
            if (light) draw(g, partialTick);
        }

        private void draw(Geo g, float partialTick) {
            // Alpha falls as (1 − k)² while the outer flare grows from 0.7 to 1.2 times the
            // radius: at age 3 of 9, k is 1/3, the alpha factor 0.44 and the outer size
            // 0.87·radius.
            float k = Mth.clamp((age + partialTick) / life, 0f, 1f);
            float f = (1f - k) * (1f - k);
            if (light) {
                g.glowBall(at, radius * (0.7 + 0.5 * k), color.alpha(0.9f * f), 24);
                // In the light pass the white core also follows the flash setting.
                g.glowBall(at, radius * 0.35, GLOW_WHITE.alpha(f * flashScale()), 20);
                return;
            }
            g.flare(at, radius * (0.7 + 0.5 * k), color.alpha(0.9f * f));
            g.flare(at, radius * 0.35, GLOW_WHITE.alpha(f));
        }
    }

    /**
     * A column that rises to full height while narrowing and fading over its life.
     */
    static final class Pillar implements Effect {
        private final Vec3 base;
        private final double height;
        private final double width;
        private final int life;
        private final Rgba color;
        private int age;
        private boolean light;

        Pillar(Vec3 base, double height, double width, int life, Rgba color) {
            this.base = base;
            this.height = height;
            this.width = width;
            this.life = Math.max(1, life);
            this.color = color;
        }

        Pillar light() {
            this.light = true;
            return this;
        }

        @Override
        public boolean tick(ClientLevel level) {
            return ++age >= life;
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            if (!light) draw(g, partialTick);
        }

        @Override
        public void renderLight(Geo g, float partialTick) {
            if (light) draw(g, partialTick);
        }

        private void draw(Geo g, float partialTick) {
            float k = Mth.clamp((age + partialTick) / life, 0f, 1f);
            float f = 1f - k;
            // The top climbs from 60% to 100% of the height while the base width falls to 40% and
            // the white core to nothing: halfway through, width·0.7 and core width·0.175.
            Vec3 top = base.add(0, height * (0.6 + 0.4 * k), 0);
            double spread = width * (1.0 - 0.6 * k);
            double core = width * 0.35 * (1.0 - k);
            if (light) {
                // A short foot reaching below the base.
                Vec3 foot = base.subtract(0, height * 0.06, 0);
                g.streak(foot, base, spread * 0.6, spread, color.alpha(0f), color.alpha(0.7f * f));
                g.streak(foot, base, core * 0.6, core, GLOW_WHITE.alpha(0f), GLOW_WHITE.alpha(f));
            }
            // The column itself: bright at the base, dissolving as it rises.
            g.streak(base, top, spread, width * 0.2, color.alpha(0.7f * f), color.alpha(0f));
            g.streak(base, top, core, 0.05, GLOW_WHITE.alpha(f), GLOW_WHITE.alpha(0f));
        }
    }

    static final class Ring implements Effect {
        /**
         * Fixed sample count for ground-following rings; the table comes from the shared cos and
         * sin cache.
         */
        private static final int GROUND_SEGMENTS = 128;
        private final Vec3 center;
        private final float maxRadius;
        private final float speed;
        private final float passShake;
        private float radius;
        private boolean passed;
        private boolean light;
        /** -1 not yet decided, 0 not on the ground, 1 on the ground. */
        private int grounded = -1;

        Ring(Vec3 center, float maxRadius, float speed, float passShake) {
            this.center = center;
            // Minimums of 0.5 radius and 0.2 growth per tick mean every ring finishes: radius 10
            // at speed 0.2 lasts 50 ticks.
            this.maxRadius = Math.max(0.5f, maxRadius);
            this.speed = Math.max(0.2f, speed);
            this.passShake = passShake;
        }

        Ring light() {
            this.light = true;
            return this;
        }

        /**
         * Rings on the ground use the smooth bilinear height; others use the per-column height
         * with its 8-block window.
         */
        private double y(ClientLevel level, double x, double z) {
            return grounded == 1 ? groundAt(level, x, z, center.y) : groundY(level, x, z, center.y);
        }

        @Override
        public boolean tick(ClientLevel level) {
            if (grounded < 0) {
                // Only a ring starting at its centre's own surface follows the ground.
                double h = surface(level, Mth.floor(center.x), Mth.floor(center.z));
                // Decided on the first tick only: the centre must be within 1.5 blocks of its
                // column's surface.
                grounded = !Double.isNaN(h) && Math.abs(h - center.y) <= 1.5 ? 1 : 0;
            }
            // Grows from 0 by speed each tick and stops at the maximum.
            radius = Math.min(maxRadius, radius + speed);
            // Particle slots grow with radius up to 48; every second slot is used, from a random
            // starting angle each tick.
            int n = Math.min(48, (int) (radius * 0.8f) + 8);
            double twist = RANDOM.nextDouble() * Math.PI * 2;
            for (int i = 0; i < n; i += 2) {
                // Draws from the shared particle pool, so many rings at once thin each other out.
                if (!spendParticle()) break;
                double ang = twist + Math.PI * 2 * i / n;
                double dx = Math.cos(ang), dz = Math.sin(ang);
                double px = center.x + dx * radius, pz = center.z + dz * radius;
                // Of the slots used, every other one is magenta.
                bulk(level, (i % 4 == 0 ? MAGENTA : VIOLET), px, y(level, px, pz) + 0.2, pz,
                        dx * 0.1, 0.02, dz * 0.1);
            }
            // Shake once as the ring passes under the camera.
            if (!passed && passShake > 0) {
                Vec3 cam = camera();
                double dx = cam.x - center.x, dz = cam.z - center.z;
                // The camera must be inside the ring horizontally and within 20 blocks vertically.
                if (dx * dx + dz * dz <= radius * radius && Math.abs(cam.y - center.y) < 20) {
                    passed = true;
                    // A later pass shakes less: at the full radius only 40% of passShake is left.
                    shake = Math.max(shake, passShake * (1f - 0.6f * radius / Math.max(1f, maxRadius)));
                }
            }
            // Finishes when the maximum is reached; draw clamps its extrapolated radius to the
            // same value.
            return radius >= maxRadius;
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            if (!light) draw(g, partialTick);
        }

        @Override
        public void renderLight(Geo g, float partialTick) {
            if (light) draw(g, partialTick);
        }

        private void draw(Geo g, float partialTick) {
            // Extrapolated to the partial tick so growth looks smooth between ticks.
            double r = Math.min(maxRadius, radius + speed * partialTick);
            if (r <= 0.05) return;
            float k = (float) (r / Math.max(1f, maxRadius));
            // Fades as (1 − k)^0.7, relative to max(1, maxRadius).
            float f = (float) Math.pow(1f - k, 0.7);
            Vec3 c = center.add(0, 0.15, 0);
            // The render hook has no level parameter, so it reads the client's current one.
            ClientLevel level = Minecraft.getInstance().level;
            if (grounded == 1 && level != null) {
                // Sample the ground around the ring and smooth it with a 1-2-1 filter.
                int segs = GROUND_SEGMENTS;
                double[] cs = Geo.cos(segs), sn = Geo.sin(segs);
                // Raw heights are relative to center.y; the 1-2-1 filter wraps around, so the
                // first and last samples blend with each other.
                double[] raw = new double[segs + 1];
                for (int i = 0; i < segs; i++)
                    raw[i] = groundAt(level, center.x + cs[i] * r, center.z + sn[i] * r, center.y) - center.y;
                double[] heights = new double[segs + 1];
                for (int i = 0; i < segs; i++) {
                    double before = raw[(i + segs - 1) % segs];
                    double after = raw[(i + 1) % segs];
                    heights[i] = 0.25 * before + 0.5 * raw[i] + 0.25 * after;
                }
                // The duplicate last entry closes the ring for groundRing.
                heights[segs] = heights[0];
                g.groundRing(c, r, 0.6 + r * 0.04, GLOW_VIOLET.alpha(0.75f * f), heights);
                g.groundRing(c, r, 0.2 + r * 0.012, GLOW_WHITE.alpha(0.5f * f), heights);
                return;
            }
            // Segment count grows with radius up to 128.
            int segs = Math.min(128, 16 + (int) r);
            g.softRing(c, Geo.UP, r, 0.6 + r * 0.04, GLOW_VIOLET.alpha(0.75f * f), segs);
            g.softRing(c, Geo.UP, r, 0.2 + r * 0.012, GLOW_WHITE.alpha(0.5f * f), segs);
        }
    }

    /** A shrinking ring marking where the giant will blink in. */
    private static final class BlinkMark implements Effect {
        private final Vec3 at;
        private final int total;
        private int age;

        private BlinkMark(Vec3 at, int total) {
            this.at = at;
            this.total = total;
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            float f = Mth.clamp((float) age / total, 0f, 1f);
            // The mark shrinks from radius 8 at the start to 1 on arrival.
            double radius = 7.0 * (1.0 - f) + 1.0;
            for (int i = 0; i < 8; i++) {
                double angle = age * 0.5 + i * Math.PI * 2.0 / 8.0;
                double x = at.x + Math.cos(angle) * radius;
                double z = at.z + Math.sin(angle) * radius;
                // Particle heights spread higher as arrival nears, up to 18 blocks.
                double y = at.y + 0.2 + RANDOM.nextDouble() * 18.0 * f;
                // Swirling inward.
                particle(level, i % 2 == 0 ? VIOLET : ParticleTypes.REVERSE_PORTAL, x, y, z,
                        -Math.sin(angle) * 0.25 - Math.cos(angle) * 0.2, 0.05,
                        Math.cos(angle) * 0.25 - Math.sin(angle) * 0.2);
            }
            return age >= total;
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float f = Mth.clamp((age + partialTick) / total, 0f, 1f);
            Vec3 ground = at.add(0.0, 0.15, 0.0);
            double radius = 7.0 * (1.0 - f) + 1.0;
            // The bright inner ring stays at 0.8 while the outer one fades out.
            g.softRing(ground, Geo.UP, radius, 0.5, GLOW_MAGENTA.alpha(0.8f), 40);
            g.softRing(ground, Geo.UP, radius * 1.6, 0.3, GLOW_VIOLET.alpha(0.4f * (1f - f)), 40);
            // A column grows from 4 to 22 blocks tall as the arrival nears.
            Vec3 top = at.add(0.0, 4.0 + 18.0 * f, 0.0);
            g.streak(at, top, 0.3 + 1.4 * f, 0.1, GLOW_VIOLET.alpha(0.6f * f), GLOW_VIOLET.alpha(0f));
            g.streak(at, top, 0.1 + 0.4 * f, 0.03, GLOW_WHITE.alpha(0.8f * f), GLOW_WHITE.alpha(0f));
        }
    }

    /** Pulls particles in for a few ticks, then bursts. */
    private static final class VoidBlast implements Effect {
        private final Vec3 at;
        private final float size;
        private int age;

        private VoidBlast(Vec3 at, float size) {
            this.at = at;
            this.size = size;
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            // For three ticks particles collapse inward from a shrinking shell: at size 1, 3.75
            // blocks on tick 1 and 1.25 on tick 3. On tick 4 it bursts and finishes.
            if (age <= 3) {
                double radius = (3.0 + 2.0 * size) * (1.0 - age / 4.0);
                for (int i = 0; i < (int) (8f * size); i++) {
                    Vec3 d = randomDirection();
                    Vec3 p = at.add(d.scale(radius));
                    particle(level, i % 2 == 0 ? VOID : VIOLET, p.x, p.y, p.z, -d.x * 0.6, -d.y * 0.6, -d.z * 0.6);
                }
                return false;
            }
            voidBurst(level, at, size);
            return true;
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            // The dark core shrinks with f² over the four ticks.
            float f = Mth.clamp((age + partialTick) / 4f, 0f, 1f);
            g.voidSphere(at, (1.0 + 1.2 * size) * (1.0 - f * f));
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float f = Mth.clamp((age + partialTick) / 4f, 0f, 1f);
            g.billboardRing(at, (1.2 + 1.3 * size) * (1.0 - f * f), (1.2 + 1.3 * size) * (1.0 - f * f), 0.4,
                    GLOW_MAGENTA.alpha(0.6f + 0.4f * f), 24);
        }
    }

    /** A jagged crack opening along the ground, then charging before it erupts. */
    private static final class Rift implements Effect {
        private final List<Vec3> points = new ArrayList<>();
        private final int open;
        private final int total;
        private final double width;
        private int age;

        private Rift(ClientLevel level, Vec3 start, Vec3 end, int open, int delay) {
            this.open = open;
            // Lifetime is the opening time plus the charging delay.
            total = open + delay;
            Vec3 delta = end.subtract(start);
            double length = Math.max(0.001, Math.sqrt(delta.x * delta.x + delta.z * delta.z));
            // Rifts of 30 blocks or less keep width 1, widening to 2 at 90 blocks.
            width = Mth.clamp(1.0 + (length - 30.0) / 60.0, 1.0, 2.0);
            Vec3 direction = new Vec3(delta.x / length, 0.0, delta.z / length);
            Vec3 across = new Vec3(-direction.z, 0.0, direction.x);
            // One point per 1.4 blocks, from 2 up to 96 segments.
            int steps = Math.max(2, Math.min(96, (int) (length / 1.4)));
            for (int i = 0; i <= steps; i++) {
                double s = length * i / steps;
                // The ends are not jittered, so the crack starts and ends exactly at the packet's
                // points.
                double jitter = i != 0 && i != steps ? spread(0.55 * width) : 0.0;
                double x = start.x + direction.x * s + across.x * jitter;
                double z = start.z + direction.z * s + across.z * jitter;
                points.add(new Vec3(x, groundY(level, x, z, Mth.lerp((double) i / steps, start.y, end.y)) + 0.08, z));
            }
            sound(level, start, SoundEvents.ENDER_EYE_DEATH, 4f, 0.5f);
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            float opened = Mth.clamp((float) age / open, 0f, 1f);
            // The tip walks along the points as the rift opens; at half open it is at the middle
            // point.
            int tipIndex = (int) ((points.size() - 1) * opened);
            Vec3 tip = points.get(tipIndex);
            // Debris and a portal puff mark the tip only while it is still moving.
            if (age <= open) {
                BlockState ground = groundState(level, tip.x, tip.y, tip.z);
                if (!ground.isAir()) {
                    BlockParticleOption debris = new BlockParticleOption(ParticleTypes.BLOCK, ground);
                    for (int i = 0; i < 5; i++) {
                        bulk(level, debris, tip.x + spread(0.8), tip.y + 0.1, tip.z + spread(0.8), spread(0.2), 0.3,
                                spread(0.2));
                    }
                }
                particle(level, ParticleTypes.REVERSE_PORTAL, tip.x, tip.y + 0.3, tip.z, 0.0, 0.3, 0.0);
            }
            // Charge runs 0 to 1 after opening. The chance of a spark is 0.5 + charge, certain
            // from halfway through the charge.
            float charge = age <= open ? 0f : (float) (age - open) / Math.max(1, total - open);
            if (RANDOM.nextFloat() < 0.5f + charge) {
                // Sparks rise from any point already opened.
                Vec3 p = points.get(RANDOM.nextInt(tipIndex + 1));
                particle(level, ParticleTypes.END_ROD, p.x + spread(0.3), p.y, p.z + spread(0.3), 0.0,
                        0.05 + charge * 0.15, 0.0);
            }
            return age >= total;
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float t = age + partialTick;
            float opened = Mth.clamp(t / open, 0f, 1f);
            float charge = t <= open ? 0f : Mth.clamp((t - open) / Math.max(1, total - open), 0f, 1f);
            // At least two points, so the ribbon always has a segment to draw.
            int count = Math.max(2, 1 + (int) Math.ceil((points.size() - 1) * opened));
            List<Vec3> shown = points.subList(0, Math.min(points.size(), count));
            int n = shown.size();
            double[] core = new double[n];
            double[] glow = new double[n];
            Rgba[] coreColors = new Rgba[n];
            Rgba[] glowColors = new Rgba[n];
            float flicker = 0.85f + 0.15f * Mth.sin(t * 1.7f);
            for (int i = 0; i < n; i++) {
                // The newest point is narrower, giving the opening tip a taper.
                float tipFade = i == n - 1 ? 0.2f : 1f;
                core[i] = (0.18 + 0.2 * charge) * tipFade * width;
                glow[i] = (0.8 + 0.9 * charge) * tipFade * width;
                coreColors[i] = GLOW_WHITE.alpha((0.55f + 0.45f * charge) * flicker);
                glowColors[i] = GLOW_MAGENTA.alpha((0.3f + 0.5f * charge) * flicker);
            }
            g.ribbon(shown, glow, glowColors, true);
            g.ribbon(shown, core, coreColors, true);
        }
    }

    /** A wall of light rising along an erupting rift. */
    private static final class Curtain implements Effect {
        private final List<Vec3> points = new ArrayList<>();
        private final double scale;
        private int age;

        private Curtain(ClientLevel level, Vec3 start, Vec3 end) {
            Vec3 delta = end.subtract(start);
            double length = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
            // Scale 1 for 30 blocks or less, up to 1.5 at 90.
            scale = Mth.clamp(1.0 + (length - 30.0) / 120.0, 1.0, 1.5);
            // One point per 2 blocks, from 2 up to 60 segments.
            int steps = Math.max(2, Math.min(60, (int) (length / 2.0)));
            for (int i = 0; i <= steps; i++) {
                double x = start.x + delta.x * i / steps;
                double z = start.z + delta.z * i / steps;
                points.add(new Vec3(x, groundY(level, x, z, Mth.lerp((double) i / steps, start.y, end.y)), z));
            }
        }

        @Override
        public boolean tick(ClientLevel level) {
            return ++age >= 16;
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float f = Mth.clamp((age + partialTick) / 16f, 0f, 1f);
            // easeOut saturates at f = 0.625, so the curtain reaches full height (14·scale) in 10
            // ticks and then only fades.
            double height = (2.0 + 12.0 * easeOut(f * 1.6f)) * scale;
            float a = (1f - f) * (1f - f);
            Rgba bottom = GLOW_MAGENTA.alpha(0.7f * a);
            Rgba top = GLOW_VIOLET.alpha(0f);
            Rgba core = GLOW_WHITE.alpha(0.6f * a);
            for (int i = 0; i < points.size() - 1; i++) {
                Vec3 p0 = points.get(i);
                Vec3 p1 = points.get(i + 1);
                // Upright quads per segment, fading from the bottom colour to clear at the top;
                // the core layer is 40% of the height.
                g.quad(p0, p1, p1.add(0.0, height, 0.0), p0.add(0.0, height, 0.0), bottom, bottom, top, top);
                g.quad(p0, p1, p1.add(0.0, height * 0.4, 0.0), p0.add(0.0, height * 0.4, 0.0), core, core, top, top);
            }
        }
    }

    private static final class Meteor implements Effect {
        private final Vec3 from;
        private final Vec3 to;
        private final int total;
        private final float size;
        private int age;
        private boolean whistled;

        private Meteor(Vec3 from, Vec3 to, int total, float size) {
            this.from = from;
            this.to = to;
            this.total = total;
            this.size = size;
            // Launch sound plays when the effect is created, which happens while the packet is
            // handled.
            ClientLevel level = Minecraft.getInstance().level;
            if (level != null) sound(level, from, SoundEvents.FIREWORK_ROCKET_LAUNCH, 6f, 0.5f);
        }

        private Vec3 at(double k) {
            // Eases in: slow at first, then accelerating.
            double eased = k * k * 0.4 + k * 0.6;
            return from.lerp(to, Mth.clamp(eased, 0, 1));
        }

        @Override
        public boolean tick(ClientLevel level) {
            // Two particle samples between last tick's and this tick's progress fill the trail.
            double k0 = (double) age / total;
            age++;
            double k1 = Math.min(1, (double) age / total);
            for (int i = 1; i <= 2; i++) {
                Vec3 p = at(Mth.lerp(i / 2.0, k0, k1));
                particle(level, ParticleTypes.END_ROD,
                        p.x + spread(0.3 * size), p.y + spread(0.3 * size), p.z + spread(0.3 * size), 0, 0, 0);
                bulk(level, i % 2 == 0 ? VIOLET : MAGENTA,
                        p.x + spread(0.5 * size), p.y, p.z + spread(0.5 * size), 0, 0, 0);
                if (size > 1.5f) {
                    particle(level, ParticleTypes.FIREWORK, p.x, p.y, p.z, spread(0.1), spread(0.1), spread(0.1));
                }
            }

            // A single whistle once past 55% of the flight, and only when the camera is within 60
            // blocks of the target.
            if (!whistled && k1 > 0.55 && camera().distanceTo(to) < 60) {
                whistled = true;
                sound(level, at(k1), SoundEvents.ENDER_EYE_LAUNCH, 4f, 0.5f);
            }
            return age >= total;
        }

        @Override
        public void renderLight(Geo g, float partialTick) {
            double k = Mth.clamp((age + partialTick) / total, 0, 1);
            Vec3 head = at(k);
            // The tail lags 0.3 progress behind the head; the white core lags 0.12.
            Vec3 tail = at(Math.max(0, k - 0.3));
            float pulse = 0.85f + 0.15f * Mth.sin((age + partialTick) * 1.9f);

            g.streak(head, tail, 1.0 * size, 0.05, GLOW_MAGENTA.alpha(0.75f), GLOW_VIOLET.alpha(0f));
            // The white-hot core, short and bright.
            g.streak(head, at(Math.max(0, k - 0.12)), 0.35 * size, 0.02, GLOW_WHITE.alpha(0.95f),
                    GLOW_WHITE.alpha(0f));
            g.flare(head, 1.4 * size * pulse, GLOW_PALE.alpha(0.9f));
            g.flare(head, 0.6 * size, GLOW_WHITE);
        }
    }

    /** Raises the darkness goal, fading in over 12 ticks and out over the last 25. */
    static final class Darken implements Effect {
        /**
         * Not final, because easeDarkness can shorten it.
         */
        private int total;
        private final float strength;
        private int age;

        private Darken(int total, float strength) {
            this.total = total;
            this.strength = strength;
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            float in = Mth.clamp(age / 12f, 0, 1);
            float out = Mth.clamp((total - age) / 25f, 0, 1);
            // For total 100 and strength 0.8: 0.8 at age 50; at age 90 the out ramp is 0.4, so
            // 0.32.
            darkGoal = Math.max(darkGoal, strength * Math.min(in, out));
            return age >= total;
        }
    }

    private static final class GravityLift implements Effect {
        private final Vec3 center;
        private final float radius;
        private final int total;
        private int age;

        private GravityLift(Vec3 center, float radius, int total) {
            this.center = center;
            this.radius = radius;
            this.total = total;
        }

        private double scale() {
            // Scale 1 up to a 36-block radius, capped at 3 from 108.
            return Mth.clamp(radius / 36.0, 1.0, 3.0);
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            double scale = scale();
            // 10·scale² particles per tick, capped at 30: scale 1 gives 10, scale 1.5 gives 22.
            int count = Math.min(30, (int) (10.0 * scale * scale));
            for (int i = 0; i < count; i++) {
                double angle = RANDOM.nextDouble() * Math.PI * 2.0;
                // The square root spreads points evenly over the disc's area rather than crowding
                // the centre.
                double r = Math.sqrt(RANDOM.nextDouble()) * radius;
                double x = center.x + Math.cos(angle) * r;
                double z = center.z + Math.sin(angle) * r;
                double y = groundY(level, x, z, center.y);
                BlockState ground = groundState(level, x, y + 0.5, z);
                if (!ground.isAir() && i % 2 == 0) {
                    bulk(level, new BlockParticleOption(ParticleTypes.BLOCK, ground), x, y + 0.2, z, 0.0,
                            0.25 + RANDOM.nextDouble() * 0.3, 0.0);
                }
                // The height band grows with progress, up to 12·scale blocks at the end.
                particle(level, i % 3 == 0 ? ParticleTypes.END_ROD : VIOLET_SMALL, x,
                        y + 0.3 + RANDOM.nextDouble() * 12.0 * scale * age / total, z, 0.0,
                        0.08 + RANDOM.nextDouble() * 0.06, 0.0);
            }
            return age >= total;
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float t = age + partialTick;
            // Fades in over 8 ticks and out over the last 6; a negative value clamps to 0 in
            // alpha.
            float fade = Math.min(1f, Math.min(t / 8f, (total - t) / 6f));
            float scale = (float) scale();
            float top = 18f * scale;
            int segments = Math.min(128, 72 + (int) (radius * 0.5f));
            // Three rings climbing and wrapping around.
            for (int k = 0; k < 3; k++) {
                // Each ring climbs 0.3·scale per tick and wraps at 18·scale; the three start
                // 6·scale apart.
                float h = (t * 0.3f * scale + k * 6f * scale) % top;
                float a = fade * (1f - h / top) * 0.45f;
                // Rings narrow as they climb: at the top the factor is 0.95 − 18·0.02 = 0.59.
                g.softRing(center.add(0.0, 0.3 + h, 0.0), Geo.UP, radius * (0.95 - h / scale * 0.02), 0.7 * scale,
                        GLOW_VIOLET.alpha(a), segments);
            }
        }
    }

    private static final class FallingStreaks implements Effect {
        private final Vec3[] spots;
        private final double scale;
        private int age;

        private FallingStreaks(ClientLevel level, Vec3 center, float radius) {
            scale = Mth.clamp(radius / 36.0, 1.0, 3.0);
            // 36·scale² landing spots, capped at 120.
            spots = new Vec3[Math.min(120, (int) (36.0 * scale * scale))];
            for (int i = 0; i < spots.length; i++) {
                double angle = RANDOM.nextDouble() * Math.PI * 2.0;
                double r = Math.sqrt(RANDOM.nextDouble()) * radius;
                double x = center.x + Math.cos(angle) * r;
                double z = center.z + Math.sin(angle) * r;
                spots[i] = new Vec3(x, groundY(level, x, z, center.y), z);
            }
        }

        @Override
        public boolean tick(ClientLevel level) {
            return ++age >= 9;
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float f = Mth.clamp((age + partialTick) / 9f, 0f, 1f);
            for (int i = 0; i < spots.length; i++) {
                // Staggered start heights so the streaks do not land together.
                double offset = i * 7 % 10 * 0.8;
                // Heads fall 4 blocks per tick from 22 + offset and stop at the ground, all
                // scaled.
                double headY = Math.max(0.0, (22.0 + offset - (age + partialTick) * 4.0) * scale);
                Vec3 head = spots[i].add(0.0, headY, 0.0);
                g.streak(head, head.add(0.0, 7.0 * scale, 0.0), 0.25 * scale, 0.05,
                        GLOW_WHITE.alpha(0.9f * (1f - f)), GLOW_VIOLET.alpha(0f));
            }
        }
    }

    /** A black core gathering between the hands, then arcing to its target. */
    private static final class SingularityForm implements Effect {
        private final Vec3 hands;
        private final Vec3 target;
        private final int gather;
        private final int travel;
        private int age;

        private SingularityForm(Vec3 hands, Vec3 target, int gather, int travel) {
            this.hands = hands;
            this.target = target;
            this.gather = gather;
            this.travel = travel;
        }

        private Vec3 core(float t) {
            // Holds at the hands while gathering, then lerps to the target with a sine arc peaking
            // 10 blocks above the line.
            if (t <= gather) return hands;
            float f = Mth.clamp((t - gather) / travel, 0f, 1f);
            return hands.lerp(target, f).add(0.0, Math.sin(f * Math.PI) * 10.0, 0.0);
        }

        private double radius(float t) {
            // Grows from 0.3 to 2.2 while gathering, then stays at 2.2.
            return t <= gather ? 0.3 + 1.9 * Mth.clamp(t / gather, 0f, 1f) : 2.2;
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            Vec3 core = core(age);
            if (age <= gather) {
                for (int i = 0; i < 8; i++) {
                    // Velocities are 6 to 18 blocks long in random directions.
                    Vec3 d = randomDirection().scale(6.0 + RANDOM.nextDouble() * 12.0);
                    particle(level, i % 2 == 0 ? ParticleTypes.PORTAL : ParticleTypes.ENCHANT, core.x, core.y, core.z,
                            d.x, d.y, d.z);
                }
                // Every 6 ticks, with pitch rising from 0.5 to 0.8 as gathering completes.
                if (age % 6 == 0) {
                    sound(level, core, SoundEvents.BEACON_AMBIENT, 4f, 0.5f + (float) age / gather * 0.3f);
                }
            } else {
                for (int i = 0; i < 4; i++) {
                    particle(level, ParticleTypes.END_ROD, core.x + spread(1.5), core.y + spread(1.5),
                            core.z + spread(1.5), 0.0, 0.0, 0.0);
                }
            }
            return age >= gather + travel;
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            float t = age + partialTick;
            g.voidSphere(core(t), radius(t));
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float t = age + partialTick;
            Vec3 core = core(t);
            double r = radius(t);
            g.billboardRing(core, r * 1.15, r * 1.15, 0.25 + r * 0.1, GLOW_WHITE.alpha(0.85f), 32);
            g.flare(core, r * 2.4, GLOW_MAGENTA.alpha(0.35f));
            if (t > gather) {
                float f = Mth.clamp((t - gather) / travel, 0f, 1f);
                // The trail reaches back 4 ticks along the path, never before the launch.
                Vec3 behind = core(Math.max(gather, t - 4f));
                g.streak(core, behind, r * 0.9, 0.1, GLOW_MAGENTA.alpha(0.6f * (1f - f * 0.5f)),
                        GLOW_VIOLET.alpha(0f));
            }
        }
    }

    /** A black hole with a tilted accretion disk, collapsing over its last 12 ticks. */
    private static final class Singularity implements Effect {
        /**
         * The disk's axis tilts about 0.35 radians off vertical.
         */
        private static final Vec3 DISK_AXIS = new Vec3(Math.sin(0.35), Math.cos(0.35), 0.12).normalize();
        private final Vec3 core;
        private final int total;
        private final float radius;
        private int age;

        private Singularity(Vec3 core, int total, float radius) {
            this.core = core;
            this.total = total;
            this.radius = radius;
        }

        private double horizon(float t) {
            // The horizon wobbles around 2.6 until the last 12 ticks, then shrinks as 1 − f²
            // toward 0.15: at f = 0.5 it is 0.75·base + 0.15.
            float collapseStart = total - 12;
            double base = 2.6 + 0.12 * Math.sin(t * 0.4);
            if (t <= collapseStart) return base;
            float f = Mth.clamp((t - collapseStart) / 12f, 0f, 1f);
            return base * (1.0 - f * f) + 0.15;
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            float f = (float) age / total;
            boolean collapsing = age > total - 12;
            // Inflow rises from 10 to 26 particles per tick during the collapse.
            int inflow = collapsing ? 26 : 10;
            for (int i = 0; i < inflow; i++) {
                Vec3 d = randomDirection().scale(6.0 + RANDOM.nextDouble() * radius * 0.5);
                particle(level, i % 3 == 0 ? ParticleTypes.ENCHANT : ParticleTypes.PORTAL, core.x, core.y, core.z,
                        d.x, d.y, d.z);
            }
            // Orbiting sparks, faster closer in.
            for (int i = 0; i < 6; i++) {
                double angle = RANDOM.nextDouble() * Math.PI * 2.0;
                double r = 4.0 + RANDOM.nextDouble() * 6.0;
                double cos = Math.cos(angle);
                double sin = Math.sin(angle);
                // Orbits are flattened to 35% in y, tilting the spark cloud.
                Vec3 p = core.add(cos * r, sin * r * 0.35, sin * r);
                // Speed falls as 1/√r: 0.45 at r = 4, 0.3 at r = 9.
                double speed = 0.9 / Math.sqrt(r);
                particle(level, i % 2 == 0 ? ParticleTypes.END_ROD : STARLIGHT, p.x, p.y, p.z, -sin * speed,
                        cos * speed * 0.35, cos * speed);
            }
            // Debris torn up from the ground toward the core.
            if (age % 2 == 0) {
                for (int i = 0; i < 4; i++) {
                    double angle = RANDOM.nextDouble() * Math.PI * 2.0;
                    double r = 4.0 + RANDOM.nextDouble() * 18.0;
                    double x = core.x + Math.cos(angle) * r;
                    double z = core.z + Math.sin(angle) * r;
                    // The ground search falls back to 8 blocks below the core.
                    double y = groundY(level, x, z, core.y - 8.0);
                    BlockState ground = groundState(level, x, y + 0.5, z);
                    if (!ground.isAir()) {
                        Vec3 v = core.subtract(x, y, z).normalize().scale(0.6);
                        bulk(level, new BlockParticleOption(ParticleTypes.BLOCK, ground), x, y + 0.2, z, v.x,
                                v.y + 0.3, v.z);
                    }
                }
            }
            // On ticks 1, 21, 41 and so on.
            if (age % 20 == 1) {
                sound(level, core, SoundEvents.BEACON_AMBIENT, 8f, 0.5f);
                sound(level, core, SoundEvents.PORTAL_AMBIENT, 6f, 0.5f);
            }
            float closeness = near(core, radius + 30.0);
            // Shake grows over the life, adding 0.5 during the collapse; darkness is at least 0.2
            // anywhere and adds 0.5·closeness.
            shake = Math.max(shake, closeness * (0.12f + 0.35f * f + (collapsing ? 0.5f : 0f)));
            darkGoal = Math.max(darkGoal, 0.5f * closeness + 0.2f);
            return age >= total;
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            g.voidSphere(core, horizon(age + partialTick));
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float t = age + partialTick;
            double h = horizon(t);
            // Ring width follows the horizon, so it shrinks with the collapse.
            double scale = h / 2.6;
            float appear = Mth.clamp(t / 10f, 0f, 1f);
            Vec3[] b = Geo.basis(DISK_AXIS);
            int segments = 72;
            // Three bands span 1.25 to 4.6 horizon radii.
            double[] radii = {h * 1.25, h * 1.9, h * 3.2, h * 4.6};
            for (int i = 0; i < segments; i++) {
                double a0 = Math.PI * 2.0 * i / segments;
                double a1 = Math.PI * 2.0 * (i + 1) / segments;
                // Three bright arms turning around the disk.
                float s0 = 0.55f + 0.45f * Mth.sin((float) (3.0 * a0 - t * 0.22));
                float s1 = 0.55f + 0.45f * Mth.sin((float) (3.0 * a1 - t * 0.22));
                Vec3 d0 = b[0].scale(Math.cos(a0)).add(b[1].scale(Math.sin(a0)));
                Vec3 d1 = b[0].scale(Math.cos(a1)).add(b[1].scale(Math.sin(a1)));
                for (int band = 0; band < 3; band++) {
                    Rgba inner = band == 0 ? GLOW_WHITE : band == 1 ? GLOW_MAGENTA : GLOW_VIOLET;
                    Rgba outer = band == 0 ? GLOW_MAGENTA : band == 1 ? GLOW_VIOLET : GLOW_VIOLET;
                    // The inner band fades in from clear at the horizon, the outer one fades out
                    // to clear at the rim.
                    float aIn = appear * (band == 0 ? 0f : band == 1 ? 0.75f : 0.5f);
                    float aOut = appear * (band == 0 ? 0.75f : band == 1 ? 0.5f : 0f);
                    g.quad(core.add(d0.scale(radii[band])), core.add(d0.scale(radii[band + 1])),
                            core.add(d1.scale(radii[band + 1])), core.add(d1.scale(radii[band])), inner.alpha(aIn * s0),
                            outer.alpha(aOut * s0), outer.alpha(aOut * s1), inner.alpha(aIn * s1));
                }
            }
            g.billboardRing(core, h * 1.12, h * 1.12, 0.35 * scale + 0.1, GLOW_WHITE.alpha(0.9f * appear), 40);
            g.flare(core, h * 3.0, GLOW_VIOLET.alpha(0.25f * appear));
        }
    }

    /** A huge explosion whose sound arrives after the light. */
    private static final class Collapse implements Effect {
        private final Vec3 center;
        private final float size;
        private final int soundDelay;
        private final float closeness;
        private int age;

        private Collapse(Vec3 center, float size) {
            this.center = center;
            this.size = size;
            // Sound delay comes from the camera distance, and closeness bottoms out at 0.15 from
            // 221 blocks.
            double distance = camera().distanceTo(center);
            soundDelay = (int) (distance / SOUND_SPEED);
            closeness = (float) Mth.clamp(1.0 - distance / 260.0, 0.15, 1.0);
            // The flash hits at once when the effect is created: closeness 1 at size 2.4 gives
            // 1.05, clamped to 0.95.
            flash = Math.max(flash, Mth.clamp(closeness * 0.9f * Math.min(1f, size / 2f) + 0.15f, 0.2f, 0.95f));
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            // The light and the blast happen on the first tick; the sound waits for its travel
            // time.
            if (age == 1) {
                for (int i = 0; i < 4; i++) {
                    particle(level, ParticleTypes.EXPLOSION_EMITTER, center.x + spread(4.0 * size),
                            center.y + spread(3.0 * size), center.z + spread(4.0 * size), 0.0, 0.0, 0.0);
                    particle(level, ParticleTypes.SONIC_BOOM, center.x + spread(3.0), center.y + spread(3.0),
                            center.z + spread(3.0), 0.0, 0.0, 0.0);
                }
                for (int i = 0; i < (int) (80f * size); i++) {
                    Vec3 d = randomDirection();
                    double speed = (0.8 + RANDOM.nextDouble() * 1.2) * size;
                    particle(level, i % 2 == 0 ? ParticleTypes.END_ROD : ParticleTypes.REVERSE_PORTAL, center.x,
                            center.y, center.z, d.x * speed, d.y * speed, d.z * speed);
                }
                add(new Ring(center.subtract(0.0, 8.0, 0.0), 26f * size, 2.6f, 1f));
                add(new Ring(center, 18f * size, 2f, 0f));
                shake = Math.max(shake, 0.4f * closeness);
            }
            // With a delay of 0 the sound plays on tick 1, together with the light.
            if (age == soundDelay + 1) {
                sound(level, center, SoundEvents.WARDEN_SONIC_BOOM, 20f, 0.5f);
                sound(level, center, SoundEvents.LIGHTNING_BOLT_THUNDER, 20f, 0.5f);
                sound(level, center, SoundEvents.GENERIC_EXPLODE.value(), 20f, 0.4f);
                shake = Math.max(shake, 1.4f * closeness * Math.min(1f, size / 2f));
            }
            // A dragon-breath shell expands for 30 ticks.
            if (age <= 30) {
                for (int i = 0; i < 6; i++) {
                    Vec3 d = randomDirection();
                    double r = age * 0.6 * size;
                    bulk(level, ParticleTypes.DRAGON_BREATH, center.x + d.x * r, center.y + d.y * r * 0.5,
                            center.z + d.z * r, d.x * 0.05, 0.02, d.z * 0.05);
                }
            }
            // Lives at least 40 ticks and always past the sound.
            return age >= Math.max(40, soundDelay + 2);
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float t = age + partialTick;
            // Flares fade over 22 ticks; the white one also follows the flash setting.
            if (t < 22f) {
                float f = t / 22f;
                g.flare(center, 10.0 * size * (1.0 - 0.4 * f), GLOW_WHITE.alpha((1f - f) * (1f - f) * flashScale()));
                g.flare(center, 18.0 * size, GLOW_VIOLET.alpha(0.5f * (1f - f)));
            }
            // The shock ring grows to 2 + 42·size over 32 ticks.
            if (t < 32f) {
                float f = t / 32f;
                double r = 2.0 + 42.0 * size * easeOut(f);
                g.billboardRing(center, r, r, 1.2 + 3.0 * f, GLOW_MAGENTA.alpha(0.75f * (1f - f)), 64);
                g.billboardRing(center, r * 0.8, r * 0.8, 0.6 + 1.5 * f, GLOW_WHITE.alpha(0.5f * (1f - f)), 64);
            }
        }
    }

    /** A clock tick played to the frozen player while the stasis lasts. */
    private static final class StasisTicking implements Effect {
        private final int total;
        private int age;

        private StasisTicking(int total) {
            this.total = total;
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            // Ends early when stasis is lifted.
            if (stasisTicks <= 0) return true;
            Minecraft mc = Minecraft.getInstance();
            // A tick every 10 ticks, alternating pitch 0.7 and 0.5.
            if (mc.player != null && age % 10 == 0) {
                sound(level, mc.player.position(), SoundEvents.NOTE_BLOCK_HAT.value(), 1f,
                        age % 20 == 0 ? 0.5f : 0.7f);
            }
            return age >= total;
        }
    }

    /** A clock face drawn on the ground under the stasis. */
    private static final class ClockDial implements Effect {
        private final Vec3 center;
        private final int total;
        private final float handAngle;
        private final double scale;
        private int age;

        private ClockDial(ClientLevel level, Vec3 center, int total, float radius) {
            // Looks up to 120 blocks down; a stasis cast more than 4 blocks up moves its dial to
            // the ground.
            double ground = groundBelow(level, center.x, center.y, center.z, 120.0);
            double height = Double.isNaN(ground) ? 0.0 : center.y - ground;
            if (!Double.isNaN(ground) && height > 4.0) {
                center = new Vec3(center.x, ground, center.z);
            }
            // Larger for wide fields, and when cast from high above the ground.
            scale = Math.max(Math.max(1.0, radius / 64.0), 0.45 * height / 12.5);
            this.center = center.add(0.0, 0.15, 0.0);
            this.total = total;
            // A random hand angle, so each dial looks different.
            handAngle = RANDOM.nextFloat() * Mth.TWO_PI;
        }

        @Override
        public boolean tick(ClientLevel level) {
            // Outlives the stasis by 8 ticks to fade out.
            return ++age >= total + 8;
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float t = age + partialTick;
            // Fades in over 6 ticks and out over the last 8, up to 0.75.
            float a = Math.min(Mth.clamp(t / 6f, 0f, 1f), Mth.clamp((total + 8 - t) / 8f, 0f, 1f)) * 0.75f;
            Rgba k = GLOW_PALE.alpha(a);
            double s = scale;
            // 72·√scale segments, capped at 128.
            int segments = Math.min(128, (int) (72.0 * Math.sqrt(s)));
            g.softRing(center, Geo.UP, 12.5 * s, 0.35 * s, k, segments);
            g.softRing(center, Geo.UP, 10.0 * s, 0.25 * s, k, segments);
            g.softRing(center, Geo.UP, 3.0 * s, 0.25 * s, k, 32);
            // Hour marks, longer at the quarters.
            for (int i = 0; i < 12; i++) {
                double angle = Math.PI * 2.0 * i / 12.0;
                Vec3 dir = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
                // Quarter marks start at 10.3 instead of 11, making them longer.
                double inner = i % 3 == 0 ? 10.3 : 11.0;
                g.flatStreak(center.add(dir.scale(inner * s)), center.add(dir.scale(12.2 * s)), 0.22 * s, 0.22 * s, k,
                        k);
            }
            // The minute hand shudders by ±0.015 radians.
            double shudder = Math.sin(t * 2.5) * 0.015;
            Vec3 minute = new Vec3(Math.cos(handAngle + shudder), 0.0, Math.sin(handAngle + shudder));
            Vec3 hour = new Vec3(Math.cos(handAngle * 0.37 + 2.0), 0.0, Math.sin(handAngle * 0.37 + 2.0));
            g.flatStreak(center, center.add(minute.scale(9.0 * s)), 0.3 * s, 0.08 * s, GLOW_WHITE.alpha(a),
                    GLOW_PALE.alpha(a * 0.6f));
            g.flatStreak(center, center.add(hour.scale(6.0 * s)), 0.4 * s, 0.12 * s, GLOW_WHITE.alpha(a),
                    GLOW_PALE.alpha(a * 0.6f));
        }
    }

    /** A hovering spear that waits out its delay, then flies until it hits a block. */
    private static final class Lance implements Effect {
        /**
         * Moves each flying tick; it snaps to the hit point on impact.
         */
        private Vec3 pos;
        private final Vec3 velocity;
        private final Vec3 direction;
        private int delay;
        private int life;
        private int age;

        private Lance(Vec3 pos, Vec3 velocity, int delay, int life) {
            this.pos = pos;
            this.velocity = velocity;
            direction = velocity.normalize();
            this.delay = delay;
            this.life = life;
            ClientLevel level = Minecraft.getInstance().level;
            if (level != null) {
                for (int i = 0; i < 10; i++) {
                    Vec3 d = randomDirection();
                    particle(level, ParticleTypes.REVERSE_PORTAL, pos.x, pos.y, pos.z, d.x * 0.2, d.y * 0.2,
                            d.z * 0.2);
                }
            }
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            // Hovers in place while the delay runs down; age keeps counting for the fade-in.
            if (delay > 0) {
                delay--;
                return false;
            }
            Vec3 next = pos.add(velocity);
            // Clips the step against colliding blocks, ignoring fluids.
            BlockHitResult hit = SableCompat.clip(level, new ClipContext(pos, next, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, CollisionContext.empty()));
            if (hit.getType() != HitResult.Type.MISS) {
                // On a hit it bursts at the contact point, adds a flare and finishes.
                pos = hit.getLocation();
                for (int i = 0; i < 10; i++) {
                    Vec3 d = randomDirection();
                    particle(level, ParticleTypes.REVERSE_PORTAL, pos.x, pos.y, pos.z, d.x * 0.25, d.y * 0.25,
                            d.z * 0.25);
                }
                add(new Flare(pos, 1.5, 6, GLOW_MAGENTA));
                return true;
            }
            pos = next;
            bulk(level, ParticleTypes.REVERSE_PORTAL, pos.x, pos.y, pos.z, -direction.x * 0.1, -direction.y * 0.1,
                    -direction.z * 0.1);
            // life counts only flying ticks.
            return --life <= 0;
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            boolean flying = delay <= 0;
            // Extrapolated only while flying, so the hover stays still.
            Vec3 p = flying ? pos.add(velocity.scale(partialTick)) : pos;
            float appear = Mth.clamp((age + partialTick) / 4f, 0f, 1f);
            float pulse = flying ? 1f : 0.75f + 0.25f * Mth.sin((age + partialTick) * 0.9f);
            // The spear is 3.4 blocks long, centred on its position.
            Vec3 tip = p.add(direction.scale(1.7));
            Vec3 tail = p.subtract(direction.scale(1.7));
            g.streak(tail, tip, 0.05, 0.38 * appear, GLOW_VIOLET.alpha(0.2f), GLOW_MAGENTA.alpha(0.85f * pulse));
            g.streak(p, tip.add(direction.scale(0.4)), 0.05, 0.16 * appear, GLOW_WHITE.alpha(0.4f),
                    GLOW_WHITE.alpha(pulse));
            g.flare(tip, 0.7 * appear, GLOW_PALE.alpha(0.8f * pulse));
            if (flying) {
                g.streak(p, p.subtract(direction.scale(6.0)), 0.25, 0.02, GLOW_MAGENTA.alpha(0.5f),
                        GLOW_VIOLET.alpha(0f));
            }
        }
    }

    /** A vertical zig-zag tear in the air. */
    private static final class SkyRift implements Effect {
        private final Vec3[] points;
        private final float size;
        private final int total;
        private int age;

        private SkyRift(Vec3 center, float size, int total) {
            this.total = total;
            this.size = size;
            // Nine points zig-zag to alternate sides along a random horizontal direction, spanning
            // 14·size vertically around the centre.
            int n = 9;
            points = new Vec3[n];
            double height = 14.0 * size;
            double angle = RANDOM.nextDouble() * Math.PI;
            for (int i = 0; i < n; i++) {
                double f = (double) i / (n - 1);
                double jag = (i % 2 == 0 ? 1.0 : -1.0) * (0.6 + RANDOM.nextDouble()) * size;
                points[i] = center.add(Math.cos(angle) * jag, (f - 0.5) * height, Math.sin(angle) * jag);
            }
            ClientLevel level = Minecraft.getInstance().level;
            if (level != null) sound(level, center, SoundEvents.END_PORTAL_SPAWN, 4f, 0.6f);
        }

        private float open(float t) {
            // Opens over 10 ticks, closes over the last 12.
            return Math.min(Mth.clamp(t / 10f, 0f, 1f), Mth.clamp((total - t) / 12f, 0f, 1f));
        }

        /** Widest in the middle, closing at both ends. */
        private double[] widths(float open, double scale) {
            double[] widths = new double[points.length];
            for (int i = 0; i < points.length; i++) {
                double f = (double) i / (points.length - 1);
                // The sine profile is 0 at both ends, so the tear is pointed.
                widths[i] = Math.sin(f * Math.PI) * 1.3 * size * open * scale;
            }
            return widths;
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            float open = open(age);
            for (int i = 0; i < 4; i++) {
                // A random spot between two randomly chosen points of the tear.
                Vec3 p = points[RANDOM.nextInt(points.length - 1)]
                        .lerp(points[RANDOM.nextInt(points.length - 1) + 1], RANDOM.nextDouble());
                // Spawn chance equals openness.
                if (RANDOM.nextFloat() < open) {
                    Vec3 d = randomDirection();
                    particle(level, i % 2 == 0 ? ParticleTypes.END_ROD : MAGENTA, p.x, p.y, p.z, d.x * 0.15 * open,
                            d.y * 0.05, d.z * 0.15 * open);
                }
            }
            return age >= total;
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            float open = open(age + partialTick);
            if (open > 0.01f) g.voidStrip(points, widths(open, 1.0));
        }

        @Override
        public void renderLight(Geo g, float partialTick) {
            float open = open(age + partialTick);
            if (open <= 0.01f) return;
            List<Vec3> list = List.of(points);
            // The light ribbon is 1.9 times wider, edging the dark strip.
            double[] widths = widths(open, 1.9);
            Rgba[] colors = new Rgba[points.length];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = GLOW_MAGENTA.alpha(0.7f * open);
            }
            g.ribbon(list, widths, colors, false);
        }
    }

    /** A small upright portal that a minion steps out of. */
    private static final class MinionPortal implements Effect {
        private final Vec3 at;
        private int age;

        private MinionPortal(Vec3 at) {
            // Raised 1.6 blocks so the portal stands upright.
            this.at = at.add(0.0, 1.6, 0.0);
        }

        private float open(float t) {
            // Opens over 5 ticks and closes over the last 6 of 24.
            return Math.min(Mth.clamp(t / 5f, 0f, 1f), Mth.clamp((24f - t) / 6f, 0f, 1f));
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            if (age % 2 == 0) {
                particle(level, ParticleTypes.REVERSE_PORTAL, at.x + spread(1.0), at.y + spread(1.6),
                        at.z + spread(1.0), 0.0, 0.0, 0.0);
            }
            return age >= 24;
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            float open = open(age + partialTick);
            // 1.1 wide and 2.0 tall at full size.
            g.voidEllipse(at, 1.1 * open, 2.0 * open);
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float open = open(age + partialTick);
            if (open > 0.01f) {
                g.billboardRing(at, 1.1 * open, 2.0 * open, 0.35, GLOW_MAGENTA.alpha(0.85f * open), 28);
            }
        }
    }

    /** The arc of a claw swipe, drawn over the first ticks and then fading. */
    private static final class SwipeTrail implements Effect {
        private static final int SWEEP = 5;
        private static final int LIFE = 12;
        private final List<Vec3> arc = new ArrayList<>();
        private int age;

        private SwipeTrail(Vec3 shoulder, float yaw, float side) {
            float rad = yaw * Mth.DEG_TO_RAD;
            // Minecraft yaw convention: forward is (−sin, 0, cos).
            Vec3 forward = new Vec3(-Mth.sin(rad), 0.0, Mth.cos(rad));
            Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
            for (int i = 0; i <= 20; i++) {
                double f = i / 20.0;
                // Sweeps from 1.4 to −1.2 radians, mirrored by the sign of side.
                double sweep = Mth.lerp(f, 1.4, -1.2) * side;
                double height = Mth.lerp(f, 10.0, -8.0);
                Vec3 horizontal = forward.scale(Math.cos(sweep)).add(right.scale(Math.sin(sweep)));
                // Reach is 12·cos(3·height degrees): at height 10 that is 12·cos 30° ≈ 10.4.
                arc.add(shoulder.add(horizontal.scale(12.0 * Math.cos(Math.toRadians(height * 3.0))))
                        .add(0.0, height, 0.0));
            }
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            if (age <= SWEEP) {
                // The head reaches the end of the arc after SWEEP ticks: at age 2, index 8 of 20.
                int head = Math.min(arc.size() - 1, (int) ((arc.size() - 1) * age / (double) SWEEP));
                Vec3 p = arc.get(head);
                particle(level, ParticleTypes.SWEEP_ATTACK, p.x, p.y, p.z, 0.0, 0.0, 0.0);
                particle(level, ParticleTypes.END_ROD, p.x, p.y, p.z, spread(0.1), -0.05, spread(0.1));
            }
            return age >= LIFE;
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float t = age + partialTick;
            double headF = Mth.clamp(t / SWEEP, 0f, 1f);
            // The tail trails the head by 55% of the arc.
            double tailF = Math.max(0.0, headF - 0.55);
            // Fades over the 7 ticks after the sweep.
            float fade = t <= SWEEP ? 1f : Mth.clamp(1f - (t - SWEEP) / (LIFE - SWEEP), 0f, 1f);
            int last = arc.size() - 1;
            int from = (int) (tailF * last);
            int to = Math.max(from + 1, (int) Math.ceil(headF * last));
            List<Vec3> points = arc.subList(from, Math.min(arc.size(), to + 1));
            int n = points.size();
            if (n < 2) return;
            double[] outer = new double[n];
            double[] inner = new double[n];
            Rgba[] outerColors = new Rgba[n];
            Rgba[] innerColors = new Rgba[n];
            for (int i = 0; i < n; i++) {
                float k = (float) i / (n - 1);
                // Width and alpha grow toward the head.
                outer[i] = 0.4 + 1.9 * k;
                inner[i] = 0.1 + 0.6 * k;
                outerColors[i] = GLOW_MAGENTA.alpha(0.75f * k * fade);
                innerColors[i] = GLOW_WHITE.alpha(0.9f * k * fade);
            }
            g.ribbon(points, outer, outerColors, false);
            g.ribbon(points, inner, innerColors, false);
        }
    }

    /** Twenty ticks of implosion, ending in a collapse. */
    private static final class Death implements Effect {
        private final Vec3 center;
        private int age;

        private Death(Vec3 center) {
            this.center = center;
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            // Implodes for 19 ticks; on tick 20 a size-2.4 collapse takes over and this ends.
            if (age < 20) {
                for (int i = 0; i < 20; i++) {
                    Vec3 d = randomDirection().scale(4.0 + RANDOM.nextDouble() * 14.0);
                    particle(level, i % 2 == 0 ? ParticleTypes.PORTAL : ParticleTypes.ENCHANT, center.x, center.y,
                            center.z, d.x, d.y, d.z);
                }
                darkGoal = Math.max(darkGoal, 0.6f * near(center, 120.0));
                shake = Math.max(shake, 0.4f * near(center, 80.0));
                return false;
            }
            add(new Collapse(center, 2.4f));
            return true;
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            float f = Mth.clamp((age + partialTick) / 20f, 0f, 1f);
            // The sphere peaks at 3.8 halfway through, then shrinks back to 0.3.
            g.voidSphere(center, 3.5 * Mth.sin(f * Mth.PI) + 0.3);
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float f = Mth.clamp((age + partialTick) / 20f, 0f, 1f);
            double r = 3.5 * Mth.sin(f * Mth.PI) + 0.3;
            g.billboardRing(center, r * 1.15, r * 1.15, 0.4, GLOW_WHITE.alpha(0.9f), 32);
            g.flare(center, r * 4.0, GLOW_VIOLET.alpha(0.4f));
        }
    }

    /** A streak trailing the diving giant back toward where the dive began. */
    private static final class DiveTrail implements Effect {
        private final int giantId;
        private final Vec3 from;
        private final int total;
        private int age;

        private DiveTrail(int giantId, Vec3 from, Vec3 to, int total) {
            this.giantId = giantId;
            // Raised 10 blocks to the giant's body height.
            this.from = from.add(0.0, 10.0, 0.0);
            this.total = total;
            ClientLevel level = Minecraft.getInstance().level;
            if (level != null) sound(level, from, SoundEvents.FIREWORK_ROCKET_LAUNCH, 8f, 0.5f);
        }

        private Vec3 center(float partialTick) {
            ClientLevel level = Minecraft.getInstance().level;
            Entity entity = level == null ? null : level.getEntity(giantId);
            // Null when the giant is not loaded; the trail then skips particles and drawing.
            return entity == null ? null : entity.getPosition(partialTick).add(0.0, 10.0, 0.0);
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            Vec3 c = center(0f);
            if (c != null) {
                for (int i = 0; i < 12; i++) {
                    particle(level, i % 3 == 0 ? ParticleTypes.END_ROD : ParticleTypes.REVERSE_PORTAL,
                            c.x + spread(3.0), c.y + spread(9.0), c.z + spread(3.0), 0.0, 0.2, 0.0);
                }
                shake = Math.max(shake, near(c, 50.0) * 0.3f);
            }
            // Lives two ticks past the dive.
            return age >= total + 2;
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            Vec3 c = center(partialTick);
            if (c == null) return;
            float f = Mth.clamp((age + partialTick) / total, 0f, 1f);
            Vec3 back = from.subtract(c);
            // The tail is at most 30 blocks long.
            double length = Math.min(30.0, back.length());
            if (length < 0.5) return;
            Vec3 tail = c.add(back.normalize().scale(length));
            // Invisible after the dive ends.
            float a = age > total ? 0f : 0.85f;
            g.streak(c, tail, 6.0, 0.3, GLOW_VIOLET.alpha(0.55f * a), GLOW_VIOLET.alpha(0f));
            g.streak(c, c.add(back.normalize().scale(length * 0.6)), 2.2, 0.1, GLOW_MAGENTA.alpha(0.8f * a),
                    GLOW_MAGENTA.alpha(0f));
            g.flare(c.subtract(back.normalize().scale(4.0)), 5.0 + 3.0 * f, GLOW_PALE.alpha(0.6f * a));
        }
    }

    /** An eye beam from the giant sweeping from one point to another. */
    private static final class Beam implements Effect {
        private final int giantId;
        private final Vec3 from;
        private final Vec3 to;
        private final int duration;
        private int age;

        private Beam(int giantId, Vec3 from, Vec3 to, int duration) {
            this.giantId = giantId;
            this.from = from;
            this.to = to;
            this.duration = duration;
        }

        /** Eye and impact points, or null once the giant is gone. */
        private Vec3[] ends(ClientLevel level, float partialTick) {
            Entity entity = level.getEntity(giantId);
            if (!(entity instanceof AncientGiantEndermanEntity giant) || !giant.isAlive()) return null;
            // Interpolated body yaw, in radians.
            float bodyYaw = Mth.rotLerp(partialTick, giant.yBodyRotO, giant.yBodyRot) * Mth.DEG_TO_RAD;
            Vec3 forward = new Vec3(-Mth.sin(bodyYaw), 0.0, Mth.cos(bodyYaw));
            Vec3 base = giant.getPosition(partialTick);
            float hover = AncientGiantEndermanRenderer.hoverOffset(giant, partialTick);
            // The eye is 1.4 blocks forward and 18.2 blocks up plus the hover offset.
            Vec3 eye = new Vec3(base.x + forward.x * 1.4, base.y + 18.2 + hover, base.z + forward.z * 1.4);
            // The sweep runs one tick ahead of the age.
            double f = Mth.clamp((age + partialTick + 1.0) / duration, 0.0, 1.0);
            Vec3 sweep = from.lerp(to, f);
            Vec3 direction = sweep.subtract(eye).normalize();
            // The aim point is extended 4 blocks so the clip reaches the surface behind it.
            Vec3 far = sweep.add(direction.scale(4.0));
            BlockHitResult hit = SableCompat.clip(level, new ClipContext(eye, far, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, CollisionContext.empty()));
            // On a miss, the extended point is used.
            Vec3 impact = hit.getType() == HitResult.Type.MISS ? far : hit.getLocation();
            return new Vec3[]{eye, impact};
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            Vec3[] ends = ends(level, 0f);
            // Finishes as soon as the giant is gone.
            if (ends == null) return true;
            Vec3 impact = ends[1];
            for (int i = 0; i < 6; i++) {
                Vec3 d = randomDirection();
                particle(level, i % 2 == 0 ? ParticleTypes.END_ROD : ParticleTypes.ELECTRIC_SPARK, impact.x,
                        impact.y + 0.3, impact.z, d.x * 0.5, Math.abs(d.y) * 0.6, d.z * 0.5);
            }
            bulk(level, ParticleTypes.LARGE_SMOKE, impact.x, impact.y + 0.5, impact.z, spread(0.05), 0.12,
                    spread(0.05));
            BlockState ground = groundState(level, impact.x, impact.y + 0.5, impact.z);
            if (!ground.isAir()) {
                BlockParticleOption debris = new BlockParticleOption(ParticleTypes.BLOCK, ground);
                for (int i = 0; i < 4; i++) {
                    bulk(level, debris, impact.x, impact.y + 0.3, impact.z, spread(0.4),
                            0.4 + RANDOM.nextDouble() * 0.4, spread(0.4));
                }
            }
            shake = Math.max(shake, near(impact, 36.0) * 0.35f);
            return age >= duration;
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            ClientLevel level = Minecraft.getInstance().level;
            Vec3[] ends = level == null ? null : ends(level, partialTick);
            if (ends == null) return;
            float t = age + partialTick;
            // Fades in over 3 ticks and out over the last 4.
            float a = Math.min(Mth.clamp(t / 3f, 0f, 1f), Mth.clamp((duration - t) / 4f, 0f, 1f));
            float flicker = 0.85f + 0.15f * Mth.sin(t * 2.3f);
            Vec3 eye = ends[0];
            Vec3 impact = ends[1];
            g.streak(eye, impact, 1.0, 2.6 * flicker, GLOW_VIOLET.alpha(0.35f * a), GLOW_VIOLET.alpha(0.45f * a));
            g.streak(eye, impact, 0.5, 1.2, GLOW_MAGENTA.alpha(0.6f * a), GLOW_MAGENTA.alpha(0.7f * a));
            g.streak(eye, impact, 0.18, 0.45, GLOW_WHITE.alpha(0.95f * a), GLOW_WHITE.alpha(0.95f * a));
            g.flare(eye, 2.2 * flicker, GLOW_PALE.alpha(0.8f * a));
            g.flare(impact, 3.2 * flicker, GLOW_MAGENTA.alpha(0.8f * a));
            g.softRing(impact.add(0.0, 0.1, 0.0), Geo.UP, 2.5 + Math.sin(t * 0.8) * 0.4, 0.5,
                    GLOW_PALE.alpha(0.6f * a), 24);
        }
    }
}
