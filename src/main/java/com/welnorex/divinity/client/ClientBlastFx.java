/*
 * Turns blast payloads from the network into client-side effects and drives them every tick and
 * frame. handle and greatCataclysm build a Wave, FireBlast or Cataclysm and append it to the
 * shared EFFECTS list, with a limit per exact class. Each unpaused client tick advances every
 * effect. Effects spawn particles against a shared budget, queue or play sounds, add camera shake
 * and flash, and raise the shared skyTint, dust and veil values that the fog and GUI handlers
 * read. After particles render, the level-stage handler draws every effect in three batched passes
 * (additive glow, translucent smoke, additive top) through the single MESH writer and the shared
 * GX..GA lattice, cataclysm first, then waves, then fire blasts. All state is static and is reset
 * whenever the client's level changes or the player logs out.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.network.AncientCreeperFxPayload;
import com.welnorex.divinity.registry.ModSounds;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client side of shock waves, fire blasts and the great cataclysm: procedural meshes, particles,
 * delayed sounds, fog and sky tint, and a screen veil.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientBlastFx {
    private static final double TWO_PI = Math.PI * 2;

    /**
     * Sound travel in blocks per tick: a delay in ticks is the distance divided by this, so a fire
     * blast 170 blocks away is heard 10 ticks after it is added.
     */
    private static final double SOUND_SPEED = 17.0;
    /**
     * Growth of the cataclysm's shock radius in blocks per tick; the boom delay uses the same 5.5
     * inside the reach, so there the report arrives with the visible shock and beyond it at sound
     * speed.
     */
    static final double GREAT_SHOCK_SPEED = 5.5;

    /**
     * Per-class limits checked by add(): a new effect past its limit evicts the oldest of its own
     * class, so at most 24 waves, 40 fire blasts and 2 cataclysms are live at once.
     */
    private static final int MAX_WAVES = 24;
    private static final int MAX_FIRE_BLASTS = 40;
    private static final int MAX_CATACLYSMS = 2;
    /**
     * Quad limits for the glow, smoke and top passes; once a pass has written this many quads
     * Mesh.room() turns false and the mesh builders stop emitting for the rest of that pass.
     */
    private static final int GLOW_QUADS = 3500;
    private static final int SMOKE_QUADS = 15500;
    private static final int TOP_QUADS = 3000;
    /**
     * Waves and cataclysms start at this age instead of zero, so their first tick already
     * evaluates them two ticks in and the first frame shows a front of non-zero size.
     */
    private static final int LEAD = 2;

    /**
     * Particle budgets: TICK_PARTICLES covers what effects spawn while ticking, BURST_PARTICLES is
     * set at the end of each tick and covers constructors run by payloads that arrive before the
     * next one; both are scaled by the particle setting.
     */
    private static final int TICK_PARTICLES = 640;
    private static final int BURST_PARTICLES = 420;
    /**
     * Length of each cataclysm's debris arrays; debrisCount is capped at this value.
     */
    private static final int MAX_DEBRIS = 64;

    /**
     * Distance bands for lod(): under NEAR gives detail 0, under MID detail 1, otherwise 2; NEAR
     * also gates several particle spawns and the fire tongues.
     */
    private static final double NEAR = 160.0;
    private static final double MID = 420.0;

    /**
     * Fixed light direction for smokeColour; its squares sum to about 1, so its dot product with a
     * unit normal stays within [-1, 1].
     */
    private static final double LX = 0.349;
    private static final double LY = 0.848;
    private static final double LZ = 0.399;
    /**
     * Half-width of a cone wave in yaw and half-height in pitch, both in radians.
     */
    private static final double CONE_HALF = Math.toRadians(50.0);
    private static final double CONE_PITCH = Math.toRadians(24.0);

    /**
     * Mesh resolutions per detail level, indexed by the 0, 1 or 2 that lod() or ballLod() returns;
     * higher levels use coarser grids.
     */
    private static final int[] BALL_ROWS = {24, 14, 8};
    private static final int[] BALL_COLS = {40, 24, 14};
    private static final int[] DOME_ROWS = {16, 10, 6};
    private static final int[] DOME_COLS = {96, 56, 32};
    private static final int[] FRONT_SEGMENTS = {128, 72, 40};
    private static final int[] FIRE_ROWS = {10, 7, 5};
    private static final int[] FIRE_COLS = {16, 12, 8};

    /**
     * Number of fixed random draw sets, one per puff, for each part of the cataclysm cloud; with
     * shown() these bound how many puffs each part can draw.
     */
    private static final int HEAD_PUFFS = 90;
    private static final int CAP_PUFFS = 120;
    private static final int STEM_PUFFS = 60;
    private static final int FOOT_PUFFS = 30;
    private static final int HAZE_PUFFS = 16;
    private static final int RING_PUFFS = 28;
    private static final int SURGE_PUFFS = 60;

    // Fireball ramp: infrared, deep red, orange, yellow-white.
    private static final float[] RAMP_T = {0f, 0.08f, 0.22f, 0.40f, 0.60f, 0.80f, 1f};
    /**
     * One entry per knot in RAMP_T for each channel; fire() interpolates linearly between
     * neighbouring knots.
     */
    private static final float[] RAMP_R = {0.10f, 0.35f, 0.75f, 0.98f, 1.00f, 1.00f, 1.00f};
    private static final float[] RAMP_G = {0.03f, 0.06f, 0.16f, 0.42f, 0.68f, 0.90f, 0.98f};
    private static final float[] RAMP_B = {0.02f, 0.02f, 0.04f, 0.08f, 0.22f, 0.55f, 0.92f};

    /**
     * Additive glow type: lightning-style additive blending, no back-face culling and colour
     * writes without depth writes, so overlapping glow only brightens and does not hide geometry
     * drawn after it.
     */
    private static final RenderType GLOW = ShaderPackFx.effect(RenderType.create("divinity_blast_glow",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, false,
            RenderType.CompositeState.builder().setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                    .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .createCompositeState(false)));

    /**
     * Smoke type: the same format and states as GLOW but with ordinary translucent blending, so
     * smoke darkens what lies behind it; its sixth argument is true, which asks the platform to
     * sort the buffered quads on upload.
     */
    private static final RenderType SMOKE = ShaderPackFx.effect(RenderType.create("divinity_blast_smoke",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, true,
            RenderType.CompositeState.builder().setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .createCompositeState(false)));

    /**
     * Live effects in insertion order, which add() relies on to evict the oldest of a class;
     * iterated by the tick and render handlers, and read by FireBlast.burst while a new blast is
     * still being built.
     */
    private static final List<Fx> EFFECTS = new ArrayList<>();
    /**
     * Sounds waiting for their delay to run out, counted down once per unpaused tick.
     */
    private static final List<LateSound> SOUNDS = new ArrayList<>();
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * The one vertex writer shared by all passes; setup runs once per frame and begin once per
     * pass, and facing, smokeColour, disc and shell read its camera and daylight fields.
     */
    private static final Mesh MESH = new Mesh();
    // The (rows+1)*(cols+1) lattice scratch shared by the procedural surfaces.
    private static final int GRID = 4096;
    private static final double[] GX = new double[GRID];
    private static final double[] GY = new double[GRID];
    private static final double[] GZ = new double[GRID];
    private static final float[] GR = new float[GRID];
    private static final float[] GG = new float[GRID];
    private static final float[] GB = new float[GRID];
    private static final float[] GA = new float[GRID];
    /**
     * Ring scratch for groundFront: RING_A and RING_B receive the front and trailing rings from
     * sampleRing, RING_T holds its intermediate samples; groundFront caps the segment count at 158
     * so the closing entry at index n still fits.
     */
    private static final double[] RING_A = new double[160];
    private static final double[] RING_B = new double[160];
    private static final double[] RING_T = new double[160];
    /**
     * Output of fire(); each call overwrites these, so callers that need two ramp colours copy the
     * first set into locals before the second call.
     */
    private static float fireR, fireG, fireB;
    /**
     * Output of smokeColour(), read straight after the call.
     */
    private static float smokeR, smokeG, smokeB;
    /**
     * The level the current effects belong to; follow() clears everything when it changes, and
     * rendering is skipped until it matches the loaded level.
     */
    private static ClientLevel lastLevel;
    /**
     * Particles still allowed by particle(); set from the particle setting at the start and at the
     * end of every unpaused tick.
     */
    private static int budget;
    /**
     * Tick countdowns that keep fire-blast reports and debris impact sounds from stacking when
     * many arrive together; both are shared across all effects.
     */
    private static int fireSoundCooldown;
    private static int impactSoundCooldown;
    /**
     * Atmosphere levels zeroed at the start of each tick and raised to the highest value any
     * cataclysm asks for, so they fall back to zero as soon as no effect supplies them.
     */
    private static float skyTint;
    /**
     * Fog and veil colour; replaced only by the cataclysm that raises skyTint, and kept between
     * ticks rather than reset.
     */
    private static float tintR = 1f;
    private static float tintG = 0.52f;
    private static float tintB = 0.22f;
    private static float dust;
    private static float veil;

    private ClientBlastFx() {
    }

    /**
     * For a shock wave, size becomes the maximum radius and time the speed, while b packs
     * strength, form (rounded to an int) and yaw in degrees; for the cataclysm, time is the crater
     * radius and b packs lethal radius, reach and lift. Unknown kinds are ignored.
     */
    public static void handle(AncientCreeperFxPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // The level switch must happen before the new effect is added, otherwise the clear() run
        // by a later follow() would drop it.
        follow(level);
        Vec3 a = payload.a();
        Vec3 b = payload.b();
        switch (payload.kind()) {
            case AncientCreeperFxPayload.KIND_SHOCKWAVE -> add(new Wave(level, a, payload.size(), payload.time(), (float) b.x,
                    (int) Math.round(b.y), (float) b.z), MAX_WAVES);
            case AncientCreeperFxPayload.KIND_FIRE_BLAST -> add(new FireBlast(level, a, payload.size()), MAX_FIRE_BLASTS);
            case AncientCreeperFxPayload.KIND_GREAT_CATACLYSM -> greatCataclysm(a, payload.size(), payload.time(), (float) b.x, (float) b.y, (float) b.z);
            default -> {
            }
        }
    }

    /**
     * Builds a cataclysm directly; crater, lethal and reach of 1 or less and lift of 0 or less
     * fall back to defaults derived from scale inside the Cataclysm constructor.
     */
    static void greatCataclysm(Vec3 ground, float scale, float crater, float lethal, float reach, float lift) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        follow(level);
        add(new Cataclysm(level, ground, scale, crater, lethal, reach, lift), MAX_CATACLYSMS);
    }

    /**
     * Counts effects of exactly the same runtime class and, at or over the cap, removes the first
     * match, which is the oldest since EFFECTS only appends. Example: with 24 waves live, a 25th
     * removes the earliest wave and 24 remain.
     */
    private static void add(Fx fx, int cap) {
        int count = 0;
        for (Fx other : EFFECTS) {
            if (other.getClass() == fx.getClass()) {
                count++;
            }
        }
        if (count >= cap) {
            for (Iterator<Fx> iterator = EFFECTS.iterator(); iterator.hasNext(); ) {
                if (iterator.next().getClass() == fx.getClass()) {
                    iterator.remove();
                    break;
                }
            }
        }
        EFFECTS.add(fx);
    }

    /**
     * A different level instance discards all effects and sounds before anything else touches
     * them.
     */
    private static void follow(ClientLevel level) {
        if (level != lastLevel) {
            clear();
            lastLevel = level;
        }
    }

    /**
     * Resets effects, sounds, atmosphere and sound cooldowns, but not lastLevel, budget or the
     * tint colour; each caller sets lastLevel itself.
     */
    private static void clear() {
        EFFECTS.clear();
        SOUNDS.clear();
        skyTint = 0;
        dust = 0;
        veil = 0;
        fireSoundCooldown = 0;
        impactSoundCooldown = 0;
    }

    /**
     * Logging out also forgets the level, so whatever level loads next counts as new.
     */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
        lastLevel = null;
    }

    /**
     * Order matters: level tracking first, then nothing more while paused, then the tick budget,
     * cooldowns, atmosphere reset, effect ticks and sound countdowns, and finally the burst budget
     * for payloads handled before the next tick.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) {
            // With no level loaded this clears once; afterwards both conditions stay false because
            // handle and greatCataclysm add nothing without a level.
            if (lastLevel != null || !EFFECTS.isEmpty()) {
                clear();
                lastLevel = null;
            }
            return;
        }
        follow(level);
        // While paused, effects and queued sounds freeze and the atmosphere keeps its last values,
        // so fog and veil stay as they were.
        if (minecraft.isPaused()) {
            return;
        }
        float particles = particleFactor(minecraft);
        // Example: with particles set to decreased, 320 particles may be spawned during this tick.
        budget = (int) (TICK_PARTICLES * particles);
        if (fireSoundCooldown > 0) {
            fireSoundCooldown--;
        }
        if (impactSoundCooldown > 0) {
            impactSoundCooldown--;
        }
        // Each tick rebuilds the atmosphere from zero; every live cataclysm raises these through
        // Math.max in atmosphere().
        skyTint = 0;
        dust = 0;
        veil = 0;
        Vec3 camera = camera();
        for (Iterator<Fx> iterator = EFFECTS.iterator(); iterator.hasNext(); ) {
            // tick returns true once an effect has run its course; removal goes through the
            // iterator because the list is being walked.
            if (iterator.next().tick(level, camera)) {
                iterator.remove();
            }
        }
        for (Iterator<LateSound> iterator = SOUNDS.iterator(); iterator.hasNext(); ) {
            LateSound sound = iterator.next();
            // The pre-decrement means a delay of 1, the minimum lateSound stores, plays on the
            // next unpaused tick.
            if (--sound.delay <= 0) {
                farSound(level, sound.x, sound.y, sound.z, sound.sound, sound.loudness, sound.pitch);
                iterator.remove();
            }
        }
        // From here until the next tick, effect constructors spend this budget instead.
        budget = (int) (BURST_PARTICLES * particles);
    }

    // The fog, sky tint and veil stay off while the camera is in a fluid or the viewer is
    // blinded or in darkness.
    private static boolean ownVision(net.minecraft.client.Camera camera) {
        if (camera.getFluidInCamera() != FogType.NONE) {
            return true;
        }
        return camera.getEntity() instanceof LivingEntity living
                && (living.hasEffect(MobEffects.BLINDNESS) || living.hasEffect(MobEffects.DARKNESS));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        // Lowest priority lets it blend over whatever colour other handlers chose; tints at or
        // under 0.003 count as none.
        if (skyTint <= 0.003f || ownVision(event.getCamera())) {
            return;
        }
        // Blend the fog colour toward the current tint.
        float k = 0.78f * Mth.clamp(skyTint, 0f, 1f);
        // Example: skyTint 0.5 gives k 0.39, so each channel moves 39% of the way from its current
        // value toward the tint.
        event.setRed(Mth.lerp(k, event.getRed(), tintR));
        event.setGreen(Mth.lerp(k, event.getGreen(), tintG));
        event.setBlue(Mth.lerp(k, event.getBlue(), tintB));
    }

    // Dust pulls terrain fog in; the sky tint pulls in the other fog modes.
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        // Only fog seen from open air is changed; fog inside fluids, and impaired vision, keep the
        // game's own distances.
        if (event.getType() != FogType.NONE || ownVision(event.getCamera())) {
            return;
        }
        float far = event.getFarPlaneDistance();
        float near = event.getNearPlaneDistance();
        // Terrain fog follows dust. Example: far plane 256 and dust 1 give k 0.75 and a target of
        // max(40, 76.8), so the far plane becomes 256 + 0.75 × (76.8 − 256) ≈ 121.6 and the near
        // plane moves 75% of the way to zero.
        if (event.getMode() == FogRenderer.FogMode.FOG_TERRAIN) {
            if (dust <= 0.003f) {
                return;
            }
            float k = 0.75f * Mth.clamp(dust, 0f, 1f);
            // Math.min keeps this from ever pushing fog further out than the distance it received.
            event.setFarPlaneDistance(Math.min(far, Mth.lerp(k, far, Math.max(40f, far * 0.3f))));
            event.setNearPlaneDistance(Math.min(near, Mth.lerp(k, near, 0f)));
        } else {
            // Other fog modes, such as the sky, follow skyTint instead: at full tint k is 0.5 and
            // the far plane drops to 0.675 of its value.
            if (skyTint <= 0.003f) {
                return;
            }
            float k = 0.5f * Mth.clamp(skyTint, 0f, 1f);
            event.setFarPlaneDistance(Math.min(far, Mth.lerp(k, far, far * 0.35f)));
        }
        // The event must be cancelled for the new distances to take effect; receiving cancelled
        // events lets this still tighten fog that another handler already replaced.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Pre event) {
        // A thin tint of the horizon colour over the screen, capped at 0.4 and scaled by the
        // game's screen-effect setting.
        float v = Mth.clamp(veil, 0f, 0.4f)
                * Minecraft.getInstance().options.screenEffectScale().get().floatValue();
        if (v <= 0.004f || ownVision(Minecraft.getInstance().gameRenderer.getMainCamera())) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        // Packs alpha, red, green and blue as 8-bit channels into one ARGB int; at the 0.4 cap
        // alpha is 102.
        int colour = ((int) (v * 255f) << 24)
                | ((int) (tintR * 255f) << 16)
                | ((int) (tintG * 255f) << 8)
                | (int) (tintB * 255f);
        // Fills the whole GUI area before the GUI layers draw, so the HUD is drawn over the veil.
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), colour);
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Effects draw once per frame at the after-particles stage, and not at all when none are
        // live.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || EFFECTS.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // Effects still belong to the previous level until the next tick's follow() clears them,
        // so frames in between draw nothing.
        if (level == null || level != lastLevel) {
            return;
        }
        // Fraction of the way to the next game tick; Fx.time adds it to age so motion is smooth
        // between ticks.
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Captures camera position and orientation, frustum, far plane and sky darkening once for
        // every builder used this frame.
        MESH.setup(event.getCamera(), event.getFrustum(),
                minecraft.gameRenderer.getDepthFar(), level.getSkyDarken(partialTick));
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        // Each pass begins with its own quad cap, draws every effect in rank order and is flushed
        // with endBatch before the next, so smoke blends over the glow already drawn and the top
        // glow lands over the smoke.
        MESH.begin(buffers.getBuffer(GLOW), GLOW_QUADS);
        renderPass(0, level, partialTick);
        buffers.endBatch(GLOW);
        MESH.begin(buffers.getBuffer(SMOKE), SMOKE_QUADS);
        renderPass(1, level, partialTick);
        buffers.endBatch(SMOKE);
        // A second additive pass drawn over the smoke.
        MESH.begin(buffers.getBuffer(GLOW), TOP_QUADS);
        renderPass(2, level, partialTick);
        buffers.endBatch(GLOW);
    }

    /**
     * Walks ranks 0, 1 and 2 in order (cataclysm, waves, fire blasts), each rank in list order,
     * calling the hook for pass 0, pass 1 or any other pass number.
     */
    private static void renderPass(int pass, ClientLevel level, float partialTick) {
        for (int rank = 0; rank < 3; rank++) {
            for (Fx fx : EFFECTS) {
                if (fx.rank() != rank) {
                    continue;
                }
                switch (pass) {
                    case 0 -> fx.renderGlow(level, partialTick);
                    case 1 -> fx.renderSmoke(level, partialTick);
                    default -> fx.renderTop(level, partialTick);
                }
            }
        }
    }

    /**
     * Position of the main camera, which is not the player's eye in third person.
     */
    private static Vec3 camera() {
        return Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
    }

    /**
     * Maps the particle setting to 0.2, 0.5 or 1; any value other than minimal or decreased counts
     * as full.
     */
    private static float particleFactor(Minecraft minecraft) {
        ParticleStatus status = minecraft.options.particles().get();
        if (status == ParticleStatus.MINIMAL) {
            return 0.2f;
        }
        return status == ParticleStatus.DECREASED ? 0.5f : 1f;
    }

    /**
     * Example: 100 blocks gives 0, 300 gives 1, 500 gives 2.
     */
    private static int lod(double distance) {
        return distance < NEAR ? 0 : distance < MID ? 1 : 2;
    }

    private static void particle(ClientLevel level, ParticleOptions options, double x, double y, double z,
                                 double vx, double vy, double vz) {
        // Every particle in this class goes through here, so the budget is the only limit on how
        // many one tick can add; once it is spent, later calls are dropped without notice.
        if (budget <= 0) {
            return;
        }
        budget--;
        // The true flag tells the level to ignore its usual particle range, so distant fronts
        // still get particles.
        level.addAlwaysVisibleParticle(options, true, x, y, z, vx, vy, vz);
    }

    private static double spread(double amount) {
        // Uniform in [-amount, amount).
        return (RANDOM.nextDouble() - 0.5) * 2.0 * amount;
    }

    /**
     * Smoothstep: 0 at or below edge0, 1 at or above edge1, with zero slope at both ends. Example:
     * smooth(0, 8, 4) is 0.5 and smooth(0, 8, 2) is 0.15625.
     */
    private static double smooth(double edge0, double edge1, double x) {
        double f = Mth.clamp((x - edge0) / (edge1 - edge0), 0.0, 1.0);
        return f * f * (3.0 - 2.0 * f);
    }

    /**
     * Float version of smooth, used for per-vertex fades.
     */
    private static float smoothF(float edge0, float edge1, float x) {
        float f = Mth.clamp((x - edge0) / (edge1 - edge0), 0f, 1f);
        return f * f * (3f - 2f * f);
    }

    /**
     * Cheap smooth noise in [-1, 1] from a sum of sines, evaluated per vertex.
     */
    private static float noise(double x, double y, double z, double t) {
        // The weights 0.5, 0.3 and 0.2 add to 1, which is what bounds the sum; the time
        // coefficients are small, so the pattern drifts across ticks instead of jumping.
        return 0.5f * Mth.sin((float) (x * 1.7 + y * 2.3 + t * 0.071))
                * Mth.sin((float) (z * 1.9 - x * 1.3 + t * 0.053))
                + 0.3f * Mth.sin((float) (y * 3.1 + z * 2.7 - t * 0.097 + 1.3))
                + 0.2f * Mth.sin((float) (x * 4.3 - z * 3.7 + y * 1.1 + t * 0.13));
    }

    /**
     * Looks up heat (clamped to [0, 1]) on the ramp: finds the first knot at or above heat and
     * interpolates from the knot before it. Example: heat 0.5 stops at the 0.60 knot with f 0.5,
     * giving about (0.99, 0.55, 0.15).
     */
    private static void fire(float heat) {
        float t = Mth.clamp(heat, 0f, 1f);
        int i = 1;
        // The loop stops at the last knot, so heat 1 lands fully on the last entry and heat 0 on
        // the first.
        while (i < RAMP_T.length - 1 && t > RAMP_T[i]) {
            i++;
        }
        float f = (t - RAMP_T[i - 1]) / (RAMP_T[i] - RAMP_T[i - 1]);
        fireR = Mth.lerp(f, RAMP_R[i - 1], RAMP_R[i]);
        fireG = Mth.lerp(f, RAMP_G[i - 1], RAMP_G[i]);
        fireB = Mth.lerp(f, RAMP_B[i - 1], RAMP_B[i]);
    }

    /**
     * Shades a smoke colour by its normal against a fixed light direction and by daylight (never
     * below minLight), then blends toward the glow colour by the supplied emission.
     */
    private static void smokeColour(float r, float g, float b, double nx, double ny, double nz,
                                    float glow, float fr, float fg, float fb, float minLight) {
        // lit runs from 0.30 for a normal facing away from the light to 1.15 facing it, so shading
        // can brighten past the base colour; that is why each channel is capped at 1. Example: an
        // upward normal gives 1.085.
        float lit = 0.30f + 0.85f * (0.5f + 0.5f * (float) (nx * LX + ny * LY + nz * LZ));
        // At night (day 0) the daylight factor is 0.30 unless minLight is larger; the condensation
        // rings pass 0.55 so they stay pale.
        float k = lit * Math.max(minLight, 0.30f + 0.70f * MESH.day);
        float e = Mth.clamp(glow, 0f, 1f);
        smokeR = Math.min(1f, Mth.lerp(e, r * k, fr));
        smokeG = Math.min(1f, Mth.lerp(e, g * k, fg));
        smokeB = Math.min(1f, Mth.lerp(e, b * k, fb));
    }

    /** How directly a surface faces the camera, in [0, 1]. */
    private static float facing(double x, double y, double z, double nx, double ny, double nz) {
        // Uses the camera captured by Mesh.setup, so it only means something while rendering; the
        // absolute value counts both sides of a surface as facing.
        double vx = MESH.cx - x;
        double vy = MESH.cy - y;
        double vz = MESH.cz - z;
        double length = Math.sqrt(vx * vx + vy * vy + vz * vz) + 1e-6;
        return (float) Math.abs((nx * vx + ny * vy + nz * vz) / length);
    }

    /** Ground height at a column, falling back when it is unloaded or too far from the fallback. */
    private static double groundY(ClientLevel level, double x, double z, double fallback, double maxDelta) {
        // Example: fallback 64 with maxDelta 10 accepts a heightmap value of 70 but rejects 90 and
        // returns 64.
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        // Dimensions with a ceiling would report the roof and unloaded chunks have no heightmap,
        // so both use the fallback; shifting by 4 turns a block column into its chunk coordinate.
        if (level.dimensionType().hasCeiling() || !level.hasChunk(bx >> 4, bz >> 4)) {
            return fallback;
        }
        int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
        // A height at or below the bottom of the world means the column has no blocks to stand on.
        if (ground <= level.getMinBuildHeight()) {
            return fallback;
        }
        return Math.abs(ground - fallback) <= maxDelta ? ground : fallback;
    }

    private static BlockState groundState(ClientLevel level, double x, double y, double z) {
        // Samples the block half a block below y, then the one under it if that is air, so a point
        // resting on a surface still finds its material.
        BlockPos pos = BlockPos.containing(x, y - 0.5, z);
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            state = level.getBlockState(pos.below());
        }
        return state;
    }

    private static BlockParticleOption debris(ClientLevel level, double x, double y, double z) {
        BlockState state = groundState(level, x, y, z);
        // Null when both sampled blocks are air; every caller checks and skips dirt particles
        // then.
        return state.isAir() ? null : new BlockParticleOption(ParticleTypes.BLOCK, state);
    }

    /**
     * Samples ground heights on a ring around (cx, cz), clips single-sample spikes and smooths
     * the result. Writes n + 1 heights (closed) into out.
     */
    private static void sampleRing(ClientLevel level, double cx, double cy, double cz, double r,
                                   int n, double maxDelta, double[] out) {
        // First pass: raw heightmap samples at n evenly spaced angles, each falling back to cy
        // when missing or too far from it.
        for (int i = 0; i < n; i++) {
            float angle = (float) (TWO_PI * i / n);
            RING_T[i] = groundY(level, cx + Mth.cos(angle) * r, cz + Mth.sin(angle) * r, cy, maxDelta);
        }
        for (int i = 0; i < n; i++) {
            // Caps each sample at the higher of its two neighbours, which removes a lone peak.
            // Example: 64, 80, 64 turns the 80 into 64, while a lone pit such as 64, 50, 64 is
            // left alone.
            out[i] = Math.min(RING_T[i], Math.max(RING_T[(i + n - 1) % n], RING_T[(i + 1) % n]));
        }
        // The clipped values go back into RING_T because the smoothing pass reads neighbours and
        // must not see half-updated output; out therefore must not be RING_T.
        System.arraycopy(out, 0, RING_T, 0, n);
        for (int i = 0; i < n; i++) {
            // A 1-2-1 filter that wraps around the ring; out[n] then repeats out[0] so the closed
            // mesh has no seam.
            out[i] = 0.25 * RING_T[(i + n - 1) % n] + 0.5 * RING_T[i] + 0.25 * RING_T[(i + 1) % n];
        }
        out[n] = out[0];
    }

    /**
     * Plays a sound at its source when within 24 blocks; further away it is placed 16 blocks from
     * the camera in the same direction, with a volume taken from the distance.
     */
    private static void farSound(ClientLevel level, double x, double y, double z, SoundEvent sound,
                                 float loudness, float pitch) {
        Vec3 camera = camera();
        double dx = x - camera.x;
        double dy = y - camera.y;
        double dz = z - camera.z;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Within 24 blocks the sound plays at its source, at volume 1 or more.
        if (distance <= 24.0) {
            level.playLocalSound(x, y, z, sound, SoundSource.HOSTILE, Math.max(1f, 4f * loudness),
                    pitch, false);
            return;
        }
        // Beyond 24 blocks the volume comes from the distance. Example: loudness 1 at 300 blocks
        // gives gain 0.95 and volume 20; at 1500 blocks gain is 0.15 and volume about 1.18.
        // Volumes above 1 widen how far the platform lets a sound carry.
        float gain = Mth.clamp(loudness * (float) (1.15 - distance / 1500.0), 0.08f, 0.95f);
        double k = 16.0 / distance;
        level.playLocalSound(camera.x + dx * k, camera.y + dy * k, camera.z + dz * k, sound,
                SoundSource.HOSTILE, 1f / (1f - gain), pitch, false);
    }

    private static void lateSound(double x, double y, double z, SoundEvent sound, float loudness,
                                  float pitch, int delay) {
        // Delays below 1 are raised to 1, so a queued sound always waits at least one tick.
        SOUNDS.add(new LateSound(x, y, z, sound, loudness, pitch, Math.max(1, delay)));
    }

    /** The shock's arrival at the camera: a low explosion plus a wind burst. */
    private static void thump(ClientLevel level, float strength) {
        // Both sounds play at the camera itself, so distance does not soften them; strength sets
        // their volumes, capped at 0.9 and 1.
        Vec3 camera = camera();
        level.playLocalSound(camera.x, camera.y, camera.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, Math.min(0.9f, 0.22f + 0.13f * strength), 0.5f, false);
        level.playLocalSound(camera.x, camera.y, camera.z, SoundEvents.WIND_CHARGE_BURST.value(),
                SoundSource.HOSTILE, Math.min(1f, 0.45f + 0.20f * strength),
                0.5f + 0.05f * RANDOM.nextFloat(), false);
    }

    /**
     * Base of every effect: the origin and an age in ticks. tick returns true when the effect
     * should be removed, rank picks its place in each render pass, and the three render hooks draw
     * nothing unless overridden.
     */
    private abstract static class Fx {
        final double x;
        final double y;
        final double z;
        int age;

        Fx(Vec3 at) {
            this.x = at.x;
            this.y = at.y;
            this.z = at.z;
        }

        abstract boolean tick(ClientLevel level, Vec3 camera);

        abstract int rank();

        void renderGlow(ClientLevel level, float partialTick) {
        }

        void renderSmoke(ClientLevel level, float partialTick) {
        }

        void renderTop(ClientLevel level, float partialTick) {
        }

        /**
         * Continuous render time: age − 1 + partialTick, clamped at zero, so between two ticks t
         * runs from the previous age to the current one. Example: age 5 with partial tick 0.25
         * gives 4.25.
         */
        double time(float partialTick) {
            return Math.max(0.0, age - 1 + partialTick);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Shock wave: a ground ring, a sphere or a forward cone.
    // ---------------------------------------------------------------------------------------
    private static final class Wave extends Fx {
        /**
         * Clamped from the payload: maximum radius 2 to 400 blocks, speed 0.25 to 12 blocks per
         * tick, strength 0.2 to 4.
         */
        final double maxRadius;
        final double speed;
        final float strength;
        /**
         * WAVE_GROUND unless the payload named the sphere or cone form.
         */
        final int form;

        /**
         * Forward unit vector on the ground from the yaw in degrees; rx, rz is the same vector
         * turned a quarter turn and serves as the cone's sideways axis. Example: yaw 0 gives
         * forward (0, 1) and side (−1, 0).
         */
        final double fx;
        final double fz;
        final double rx;
        final double rz;
        /**
         * Ticks until the front reaches maxRadius, rounded up. Example: 100 blocks at 4 per tick
         * gives 25.
         */
        final int travel;
        /**
         * Offsets this wave's noise so neighbouring waves do not ripple in step.
         */
        final double seed;
        /**
         * Per-streak direction angles and start fractions for renderTop, fixed at construction;
         * empty for the ground form.
         */
        final float[] streakU;
        final float[] streakV;
        final float[] streakStart;
        /**
         * Set the first time the front reaches the camera, so shake, flash and the thump happen
         * once per wave.
         */
        boolean passed;

        Wave(ClientLevel level, Vec3 at, float size, float time, float strength, int form, float yaw) {
            super(at);
            this.age = LEAD;
            this.maxRadius = Mth.clamp(size, 2f, 400f);
            this.speed = Mth.clamp(time, 0.25f, 12f);
            this.strength = Mth.clamp(strength, 0.2f, 4f);
            this.form = (form == AncientCreeperFxPayload.WAVE_SPHERE || form == AncientCreeperFxPayload.WAVE_CONE) ? form : AncientCreeperFxPayload.WAVE_GROUND;
            double yawRad = Math.toRadians(yaw);
            fx = -Math.sin(yawRad);
            fz = Math.cos(yawRad);
            rx = -fz;
            rz = fx;
            travel = Mth.ceil(maxRadius / speed);
            seed = RANDOM.nextDouble() * 100.0;
            // Sphere waves get 10 + 5 × strength streaks and cone waves 14 + 5 × strength, capped
            // at 30; ground waves get none. Example: a strength 2 cone gets 24.
            int streaks = this.form == AncientCreeperFxPayload.WAVE_GROUND ? 0 : Math.min(30, (int) ((this.form == AncientCreeperFxPayload.WAVE_CONE ? 14 : 10) + 5f * this.strength));
            streakU = new float[streaks];
            streakV = new float[streaks];
            streakStart = new float[streaks];
            for (int i = 0; i < streaks; i++) {
                if (this.form == AncientCreeperFxPayload.WAVE_SPHERE) {
                    streakU[i] = (float) (RANDOM.nextDouble() * TWO_PI);
                    // Taking asin of a uniform value spreads sphere streaks evenly over the
                    // surface instead of bunching them at the poles.
                    streakV[i] = (float) Math.asin(RANDOM.nextDouble() * 2.0 - 1.0);
                } else {
                    // Cone streaks stay just inside the yaw edge; cubing the pitch draw crowds
                    // them toward the cone's horizontal middle.
                    streakU[i] = (float) ((RANDOM.nextDouble() * 2.0 - 1.0) * CONE_HALF * 0.95);
                    double v = RANDOM.nextDouble() * 2.0 - 1.0;
                    streakV[i] = (float) (v * v * v * CONE_PITCH);
                }
                // Each streak starts between 45% and 65% of the radius out.
                streakStart[i] = 0.45f + 0.20f * RANDOM.nextFloat();
            }
            // Only sphere waves near the camera add a gust emitter at the centre, the large one
            // from strength 1.5.
            if (this.form == AncientCreeperFxPayload.WAVE_SPHERE && camera().distanceTo(at) < NEAR) {
                particle(level, this.strength >= 1.5f ? ParticleTypes.GUST_EMITTER_LARGE
                        : ParticleTypes.GUST_EMITTER_SMALL, x, y, z, 0, 0, 0);
            }
        }

        @Override
        int rank() {
            return 1;
        }

        /**
         * Grows linearly at speed and holds at maxRadius.
         */
        double radius(double t) {
            return Math.min(maxRadius, speed * t);
        }

        /**
         * Falls from 1 at the centre to 0 at maxRadius; the 0.6 power keeps it strong longer.
         * Example: halfway out gives about 0.66.
         */
        float fade(double r) {
            double left = Math.max(0.0, 1.0 - r / maxRadius);
            return (float) Math.pow(left, 0.6);
        }

        @Override
        boolean tick(ClientLevel level, Vec3 camera) {
            age++;
            // The radius now and one tick earlier, used to estimate where between them the front
            // met the camera.
            double r = radius(age);
            double prev = radius(age - 1);
            float fade = fade(r);
            double dx = camera.x - x;
            double dy = camera.y - y;
            double dz = camera.z - z;
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            double distance = Math.sqrt(horizontal * horizontal + dy * dy);
            // Particles only while the wave is still visibly strong and the front's radius is
            // within NEAR of the camera's distance from the centre.
            if (fade > 0.03f && Math.abs(distance - r) < NEAR) {
                kick(level, camera, r, fade, horizontal);
            }
            if (!passed && r > 0.0) {
                // Sphere: the camera is inside the sphere. Cone: inside it and within the cone.
                // Ground: inside the ring horizontally and within a height band of 10 + 0.4 r.
                boolean reached = switch (form) {
                    case AncientCreeperFxPayload.WAVE_SPHERE -> distance <= r;
                    case AncientCreeperFxPayload.WAVE_CONE -> distance <= r && inCone(dx, dy, dz, horizontal);
                    default -> horizontal <= r && Math.abs(dy) < 10.0 + r * 0.4;
                };
                // A camera beyond the final radius is never counted as reached, even if the form's
                // test passes.
                if (reached && distance <= maxRadius + 1.0) {
                    passed = true;
                    // The further the shock has travelled when it reaches the player, the weaker
                    // it hits.
                    float k = 1f - 0.55f * (float) (Math.max(prev, Math.min(r, distance)) / maxRadius);
                    // k runs from 1 at the centre to 0.45 at maxRadius. Example: contact at 50 of
                    // 100 blocks gives k 0.725, so a strength 1 wave shakes with 0.62 × 0.725 ≈
                    // 0.45.
                    ClientCreeperFx.addShake(Math.min(1.5f, (0.30f + 0.32f * strength) * k));
                    // Only waves of strength 2 or more also flash the screen.
                    if (strength >= 2f) {
                        ClientCreeperFx.addFlash(0.06f * strength * k);
                    }
                    thump(level, strength * k);
                }
            }
            // Removed one tick after age passes the travel time; age started at LEAD, so that is
            // travel ticks of growth.
            return age > travel + 1;
        }

        /**
         * along is the cosine between the forward axis and the horizontal direction to the camera;
         * the camera is in the cone when that angle is within CONE_HALF and its elevation within
         * CONE_PITCH + 0.2 radians. A camera straight above or below the origin always counts.
         */
        private boolean inCone(double dx, double dy, double dz, double horizontal) {
            if (horizontal < 1e-3) {
                return true;
            }
            double along = (dx * fx + dz * fz) / horizontal;
            return along >= Math.cos(CONE_HALF)
                    && Math.abs(Math.atan2(dy, horizontal)) <= CONE_PITCH + 0.2;
        }

        private void kick(ClientLevel level, Vec3 camera, double r, float fade, double horizontal) {
            // Count grows with strength and radius up to 12 + 14 × strength, then is scaled from
            // 40% to 100% by fade. Example: strength 1, radius 50 and fade 0.5 give min(15, 26) =
            // 15, then 10.
            int count = (int) Math.min(5.0 + 4.0 * strength + r * 0.12 * strength, 12.0 + 14.0 * strength);
            count = (int) (count * (0.4f + 0.6f * fade));
            double bearing = Math.atan2(camera.z - z, camera.x - x);
            // Within 40 blocks of the front the ground form aims half of its particles toward the
            // camera's bearing.
            boolean nearFront = Math.abs(horizontal - r) < 40.0;
            double push = 0.12 + 0.10 * strength;
            // The dirt block is looked up once and reused; the ground form refreshes it on every
            // sixth index to follow changing terrain.
            BlockParticleOption dirt = null;
            for (int i = 0; i < count; i++) {
                switch (form) {
                    case AncientCreeperFxPayload.WAVE_SPHERE -> {
                        double u = RANDOM.nextDouble() * TWO_PI;
                        double v = Math.asin(RANDOM.nextDouble() * 2.0 - 1.0);
                        double dx = Math.cos(v) * Math.cos(u);
                        double dy = Math.sin(v);
                        double dz = Math.cos(v) * Math.sin(u);
                        // Only every second draw spawns a cloud on the sphere, pushed outward
                        // along the radius.
                        if (i % 2 == 0) {
                            particle(level, ParticleTypes.CLOUD, x + dx * r, y + dy * r, z + dz * r,
                                    dx * push, dy * push, dz * push);
                        }
                    }
                    case AncientCreeperFxPayload.WAVE_CONE -> {
                        // Random point on the cone's front: yaw anywhere in the cone, pitch within
                        // 60% of its half-height.
                        double u = (RANDOM.nextDouble() * 2.0 - 1.0) * CONE_HALF;
                        double v = (RANDOM.nextDouble() * 2.0 - 1.0) * CONE_PITCH * 0.6;
                        double hx = Math.cos(u) * fx + Math.sin(u) * rx;
                        double hz = Math.cos(u) * fz + Math.sin(u) * rz;
                        double px = x + Math.cos(v) * hx * r;
                        double py = y + Math.sin(v) * r;
                        double pz = z + Math.cos(v) * hz * r;
                        // Ground under the point, falling back to the point's own height when the
                        // terrain is more than 3 blocks off.
                        double ground = groundY(level, px, pz, py, 3.0);
                        if (py - ground < 2.5 && i % 2 == 0) {
                            // Near the ground the cone kicks up dirt.
                            if (dirt == null) {
                                dirt = debris(level, px, ground, pz);
                            }
                            if (dirt != null) {
                                particle(level, dirt, px, ground + 0.2, pz, hx * push * 1.4,
                                        0.2 + 0.2 * RANDOM.nextDouble(), hz * push * 1.4);
                            }
                        } else {
                            particle(level, i % 3 == 0 ? ParticleTypes.POOF : ParticleTypes.CLOUD,
                                    px, py, pz, hx * push * 1.6, 0.02, hz * push * 1.6);
                        }
                    }
                    default -> {
                        // Near the front, even indices spread ±30/r radians (at most ±π) around
                        // the camera's bearing so the visible stretch of ring stays busy; the rest
                        // land anywhere. Example: r 60 gives ±0.5 radians.
                        double angle = nearFront && i % 2 == 0
                                ? bearing + spread(Math.min(Math.PI, 30.0 / Math.max(1.0, r)))
                                : RANDOM.nextDouble() * TWO_PI;
                        double c = Math.cos(angle);
                        double s = Math.sin(angle);
                        double px = x + c * r;
                        double pz = z + s * r;
                        // Terrain within 10 + 0.35 r of the wave's height is accepted, so wide
                        // rings still follow hills further out.
                        double py = groundY(level, px, pz, y, 10.0 + 0.35 * r) + 0.15;
                        double out = push * (1.0 + 1.5 * RANDOM.nextDouble());
                        // Every third particle is a cloud; strong waves turn some of the others
                        // into large smoke, and the rest is dirt from the ground under the point.
                        if (i % 3 == 0) {
                            particle(level, ParticleTypes.CLOUD, px, py + 0.3, pz,
                                    c * out * 1.4, 0.04, s * out * 1.4);
                        } else if (i % 7 == 1 && strength >= 1.5f) {
                            particle(level, ParticleTypes.LARGE_SMOKE, px, py + 0.5, pz,
                                    c * out, 0.06, s * out);
                        } else {
                            // Dirt thrown off the ground the ring passes over.
                            if (dirt == null || i % 6 == 0) {
                                dirt = debris(level, px, py, pz);
                            }
                            if (dirt != null) {
                                particle(level, dirt, px, py, pz, c * out,
                                        0.15 + 0.25 * RANDOM.nextDouble() * strength, s * out);
                            }
                        }
                    }
                }
            }
        }

        @Override
        void renderSmoke(ClientLevel level, float partialTick) {
            double t = time(partialTick);
            double r = radius(t);
            // Also fades in over the first 1.5 ticks of render time so the mesh does not appear at
            // full strength.
            float fade = fade(r) * (float) Math.min(1.0, t / 1.5);
            if (fade <= 0.01f || r < 0.5) {
                return;
            }
            Mesh m = MESH;
            // Detail comes from the distance to roughly the nearest part of the front rather than
            // to the centre.
            int lod = lod(Math.max(0.0, m.distance(x, y, z) - r));
            // Night dimming: fronts drop to 35% at the darkest, shells and the cone sheet to 45%.
            float day = 0.35f + 0.65f * m.day;
            float shell = 0.45f + 0.55f * m.day;
            switch (form) {
                case AncientCreeperFxPayload.WAVE_SPHERE -> {
                    // Culls against the whole sphere's box before building any geometry.
                    if (!m.visible(x - r, y - r, z - r, x + r, y + r, z + r)) {
                        return;
                    }
                    // Whole sphere shell, rim alpha growing with strength up to 0.42.
                    shell(x, y, z, r, 1, true, lod == 0 ? 16 : 10, lod == 0 ? 40 : lod == 1 ? 28 : 18,
                            0.93f * shell, 0.94f * shell, 0.97f * shell,
                            Math.min(0.42f, 0.10f + 0.08f * strength) * fade, 0.02f * fade);
                }
                case AncientCreeperFxPayload.WAVE_CONE -> {
                    if (!m.visible(x - r, y - r, z - r, x + r, y + r, z + r)) {
                        return;
                    }
                    coneSheet(r, fade, lod, shell);
                }
                default -> {
                    // Height of the dust wall: grows with strength and loses 40% by the time the
                    // front reaches maxRadius. Example: strength 1 at half radius gives 3.3 × 0.8
                    // = 2.64.
                    double wall = (0.9 + 2.4 * strength) * (1.0 - 0.40 * r / maxRadius);
                    if (!m.visible(x - r - wall, y - 12, z - r - wall, x + r + wall,
                            y + r * 0.5 + wall, z + r + wall)) {
                        return;
                    }
                    // A faint half-dome over the ring for waves of strength 0.5 or more; its
                    // columns grow with the radius up to the detail level's count.
                    if (strength >= 0.5f) {
                        shell(x, y, z, r, 0.5, false, lod == 0 ? 10 : 6, Math.min(DOME_COLS[lod], (int) (r * 1.2) + 24),
                                0.92f * shell, 0.93f * shell, 0.96f * shell,
                                Math.min(0.45f, 0.08f + 0.10f * strength) * fade, 0.02f * fade);
                    }
                    // Trailing band length, from 1.5 + 2 × strength at the start up to 3 + 5 ×
                    // strength.
                    double trail = Math.min(3.0 + 5.0 * strength, 1.5 + 2.0 * strength + r * 0.15);
                    float alpha = Math.min(0.9f, 0.32f + 0.20f * strength) * fade;
                    // Segments follow the radius between 20 and the detail level's count, never
                    // above 96.
                    int segments = Mth.clamp((int) (r * 1.1), 20, Math.min(96, FRONT_SEGMENTS[lod]));
                    groundFront(level, x, y, z, r, trail, wall, wall * 0.35, segments, alpha, 0.20f + 0.08f * strength,
                            t, seed, 0.96f * day, 0.95f * day, 0.91f * day, 0.70f * day, 0.65f * day, 0.57f * day);
                    if (strength >= 2f && r > 6.0) {
                        // A second, darker front trailing behind the first.
                        groundFront(level, x, y, z, r * 0.8 - 1, trail, wall * 0.55, wall * 0.25,
                                segments, alpha * 0.55f, 0.40f, t * 0.7, seed + 5.0,
                                0.78f * day, 0.73f * day, 0.65f * day, 0.58f * day, 0.53f * day, 0.46f * day);
                    }
                }
            }
        }

        /**
         * Fills the lattice with a curved sheet across the cone: rows over pitch, columns over
         * yaw, each point pushed out to the front radius with ±4% noise. At most 7 × 19 points,
         * well within the lattice.
         */
        private void coneSheet(double r, float fade, int lod, float shell) {
            int rows = lod == 0 ? 6 : 4;
            int cols = lod == 0 ? 18 : lod == 1 ? 12 : 8;
            int stride = cols + 1;
            float a0 = (0.16f + 0.10f * strength) * fade;
            for (int i = 0; i <= rows; i++) {
                double v = CONE_PITCH * (2.0 * i / rows - 1.0);
                double cv = Math.cos(v);
                double sv = Math.sin(v);
                // wv drops from 1 on the middle row to 0 on the top and bottom rows; the same
                // fourth-power falloff is applied across yaw below.
                double wv = 1.0 - Math.pow(v / CONE_PITCH, 4.0);
                for (int j = 0; j <= cols; j++) {
                    double u = CONE_HALF * (2.0 * j / cols - 1.0);
                    double hx = Math.cos(u) * fx + Math.sin(u) * rx;
                    double hz = Math.cos(u) * fz + Math.sin(u) * rz;
                    double dx = cv * hx;
                    double dz = cv * hz;
                    double rr = r * (1.0 + 0.04 * noise(dx * 3.0 + seed, sv * 3.0, dz * 3.0, age));
                    double px = x + dx * rr;
                    double py = y + sv * rr;
                    double pz = z + dz * rr;
                    // Dense toward the cone's axis, and stronger where the sheet is seen edge-on.
                    double w = wv * (1.0 - Math.pow(u / CONE_HALF, 4.0));
                    // g is 1 where the sheet is seen edge-on and 0 where it is seen face-on.
                    float g = 1f - facing(px, py, pz, dx, sv, dz);
                    set(i * stride + j, px, py, pz, 0.93f * shell, 0.94f * shell, 0.97f * shell,
                            a0 * (float) w * (0.4f + 0.6f * g * Mth.sqrt(g))
                                    * nearFade(px, py, pz, r * 0.08, r * 0.4));
                }
            }
            emitGrid(rows, cols);
        }

        @Override
        void renderTop(ClientLevel level, float partialTick) {
            // Ground waves have no streaks.
            if (streakU.length == 0) {
                return;
            }
            double t = time(partialTick);
            double r = radius(t);
            float fade = fade(r) * (float) Math.min(1.0, t / 1.5);
            // Skips streaks once the nearest part of the front is beyond MID.
            if (fade <= 0.01f || r < 1.0 || MESH.distance(x, y, z) - r > MID) {
                return;
            }
            // Width grows with radius; each streak tapers from 30% of it at the inner end to the
            // full width at the front.
            double width = 0.03 * r + 0.12;
            float a = 0.32f * fade * Math.min(1f, 0.5f + 0.5f * strength);
            for (int i = 0; i < streakU.length; i++) {
                double dx;
                double dy;
                double dz;
                float k = 1f;
                if (form == AncientCreeperFxPayload.WAVE_SPHERE) {
                    dx = Math.cos(streakV[i]) * Math.cos(streakU[i]);
                    dy = Math.sin(streakV[i]);
                    dz = Math.cos(streakV[i]) * Math.sin(streakU[i]);
                } else {
                    double hx = Math.cos(streakU[i]) * fx + Math.sin(streakU[i]) * rx;
                    double hz = Math.cos(streakU[i]) * fz + Math.sin(streakU[i]) * rz;
                    dx = Math.cos(streakV[i]) * hx;
                    dy = Math.sin(streakV[i]);
                    dz = Math.cos(streakV[i]) * hz;
                    double u = streakU[i] / CONE_HALF;
                    k = (float) (1.0 - u * u);
                }
                // Each streak runs from its start fraction to 2% beyond the front, brightest 85%
                // of the way along.
                double from = r * streakStart[i];
                double to = r * 1.02;
                softStreak(x + dx * from, y + dy * from, z + dz * from,
                        x + dx * to, y + dy * to, z + dz * to,
                        width * 0.3, width, 0.9f, 0.95f, 1f, 1f, 1f, 1f,
                        a * k, 0.85);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Fire blast: a short-lived fireball with flame tongues.
    // ---------------------------------------------------------------------------------------
    private static final class FireBlast extends Fx {
        /**
         * Fire blasts live 14 ticks from age zero; unlike waves they start without the lead.
         */
        static final int LIFE = 14;

        final float size;
        /**
         * Fireball base radius: size 1 gives 2.3 blocks.
         */
        final double radius;
        final double seed;
        /**
         * Unit directions and length factors of the flame tongues, fixed at construction.
         */
        final float[] tongueX;
        final float[] tongueY;
        final float[] tongueZ;
        final float[] tongueLength;
        /**
         * Whether this blast was close enough to spawn particles; tick only spawns more when it
         * was.
         */
        final boolean particles;

        FireBlast(ClientLevel level, Vec3 at, float size) {
            super(at);
            this.size = Mth.clamp(size, 0.3f, 4f);
            this.radius = 1.0 + 1.3 * this.size;
            seed = RANDOM.nextDouble() * 100.0;
            // 5 + 2 × size tongues, at most 12.
            int tongues = Math.min(12, 5 + (int) (2f * this.size));
            tongueX = new float[tongues];
            tongueY = new float[tongues];
            tongueZ = new float[tongues];
            tongueLength = new float[tongues];
            for (int i = 0; i < tongues; i++) {
                // up is at least 0.15, so every tongue points somewhat upward; flat makes each
                // direction a unit vector.
                double up = 0.15 + 0.85 * RANDOM.nextDouble();
                double angle = RANDOM.nextDouble() * TWO_PI;
                double flat = Math.sqrt(1.0 - up * up);
                tongueX[i] = (float) (Math.cos(angle) * flat);
                tongueY[i] = (float) up;
                tongueZ[i] = (float) (Math.sin(angle) * flat);
                tongueLength[i] = 0.9f + 0.9f * RANDOM.nextFloat();
            }
            double distance = camera().distanceTo(at);
            // Far blasts spawn no particles.
            particles = distance < NEAR;
            if (particles) {
                burst(level, distance);
            }
            // Sounds only within 240 blocks, and only for one blast in any 3-tick window.
            if (distance < 240.0 && fireSoundCooldown <= 0) {
                // The cooldown keeps blasts landing together from stacking their sounds.
                fireSoundCooldown = 3;
                // Example: at 85 blocks the report is queued 5 ticks late.
                int delay = (int) (distance / SOUND_SPEED);
                // Larger blasts sound lower, never below 0.5 before a random wobble of ±0.06.
                float pitch = Math.max(0.5f, 0.85f - 0.08f * this.size) + (RANDOM.nextFloat() - 0.5f) * 0.12f;
                lateSound(x, y, z, SoundEvents.GENERIC_EXPLODE.value(), Math.min(1f, 0.45f + 0.15f * this.size),
                        pitch, delay);
                lateSound(x, y, z, SoundEvents.FIRECHARGE_USE, Math.min(0.9f, 0.30f + 0.15f * this.size),
                        0.6f, delay);
            }
            // Shake fades to nothing at 24 + 22 × size blocks. Example: size 1 at 23 blocks gives
            // closeness 0.5 and shake 0.13.
            float closeness = (float) Mth.clamp(1.0 - distance / (24.0 + 22.0 * this.size), 0.0, 1.0);
            if (closeness > 0f) {
                ClientCreeperFx.addShake(closeness * (0.12f + 0.14f * this.size));
            }
        }

        private void burst(ClientLevel level, double distance) {
            double s = size;
            // Counts fire blasts already live; this one is not in the list yet. More than 12
            // halves most particle counts below.
            int crowd = 0;
            for (Fx fx : EFFECTS) {
                if (fx instanceof FireBlast) {
                    crowd++;
                }
            }
            double k = crowd > 12 ? 0.5 : 1.0;
            // A flash only for blasts of size 1.5 or more closer than 96 blocks.
            if (s >= 1.5 && distance < 96.0) {
                particle(level, ParticleTypes.FLASH, x, y + 0.5, z, 0, 0, 0);
            }
            // Counts scale with size and are floored. Example: size 1 with no crowd asks for 2
            // explosions, 12 flames, 5 small flames, 4 lava, 3 falling lava, 7 large smoke, 4
            // smoke and 6 dirt, all subject to the budget.
            for (int i = 0; i < (int) (1 + s); i++) {
                particle(level, ParticleTypes.EXPLOSION, x + spread(s), y + 0.5 + spread(s * 0.5),
                        z + spread(s), 0, 0, 0);
            }
            for (int i = 0; i < (int) (12.0 * s * k); i++) {
                // Flames leave in the upper hemisphere with outward speed scaled by size.
                double up = Math.abs(RANDOM.nextDouble() * 2.0 - 1.0);
                double angle = RANDOM.nextDouble() * TWO_PI;
                double flat = Math.sqrt(1.0 - up * up);
                double speed = (0.12 + 0.30 * RANDOM.nextDouble()) * s;
                particle(level, ParticleTypes.FLAME, x, y + 0.6, z,
                        Math.cos(angle) * flat * speed, up * speed + 0.04, Math.sin(angle) * flat * speed);
            }
            for (int i = 0; i < (int) (5.0 * s * k); i++) {
                particle(level, ParticleTypes.SMALL_FLAME, x + spread(s), y + 0.5 + RANDOM.nextDouble() * s,
                        z + spread(s), spread(0.08), 0.04, spread(0.08));
            }
            for (int i = 0; i < (int) (3.0 * s * k) + 1; i++) {
                particle(level, ParticleTypes.LAVA, x + spread(s * 0.6), y + 0.5, z + spread(s * 0.6), 0, 0, 0);
            }
            // Falling lava reads as debris raining back down.
            for (int i = 0; i < (int) (2.0 * s * k) + 1; i++) {
                particle(level, ParticleTypes.FALLING_LAVA, x + spread(s * 1.6), y + 1.0 + RANDOM.nextDouble() * 3.0 * s,
                        z + spread(s * 1.6), 0, 0, 0);
            }
            for (int i = 0; i < (int) (7.0 * s * k); i++) {
                particle(level, ParticleTypes.LARGE_SMOKE, x + spread(s * 1.2), y + 0.5 + RANDOM.nextDouble() * s,
                        z + spread(s * 1.2), spread(0.08), 0.08 + RANDOM.nextDouble() * 0.12, spread(0.08));
            }
            for (int i = 0; i < (int) (4.0 * s * k); i++) {
                particle(level, ParticleTypes.SMOKE, x + spread(s), y + 0.3 + RANDOM.nextDouble() * s,
                        z + spread(s), spread(0.05), 0.05, spread(0.05));
            }
            if (s >= 2.0) {
                particle(level, ParticleTypes.CAMPFIRE_COSY_SMOKE, x, y + 1.0, z, 0, 0.06, 0);
            }
            // Dirt from the block under the blast, thrown up and outward; none over air.
            BlockParticleOption dirt = debris(level, x, y, z);
            if (dirt != null) {
                for (int i = 0; i < (int) (6.0 * s * k); i++) {
                    particle(level, dirt, x + spread(s), y + 0.3, z + spread(s), spread(0.35 * s),
                            0.3 + RANDOM.nextDouble() * 0.45 * s, spread(0.35 * s));
                }
            }
        }

        @Override
        int rank() {
            return 2;
        }

        // Fireball radius: fast growth for three ticks, a slow swell, then collapse over the
        // last five ticks.
        double ballRadius(double t) {
            // Example for radius 2.3: about 0.8 at tick 0, 2.3 at tick 3, 2.85 at tick 9 and 0.71
            // at tick 14; the pieces meet at ticks 3 and 9.
            if (t < 3) {
                return radius * (0.35 + 0.65 * Math.pow(t / 3.0, 0.6));
            }
            if (t < 9) {
                return radius * (1.0 + 0.04 * (t - 3));
            }
            double f = Math.min(1.0, (t - 9) / 5.0);
            return radius * 1.24 * (1.0 - 0.75 * f * f);
        }

        /**
         * Brightness: the heat part decays with a 5.5-tick time constant, and after tick 9 the
         * whole falls to zero by tick 14. Example: tick 0 gives 1, tick 9 about 0.48.
         */
        float light(double t) {
            float heat = (float) Math.exp(-t / 5.5);
            float end = t < 9 ? 1f : 1f - (float) Math.pow(Math.min(1.0, (t - 9) / 5.0), 1.5);
            return end * (0.35f + 0.65f * heat);
        }

        @Override
        boolean tick(ClientLevel level, Vec3 camera) {
            age++;
            // Every second tick while alive, nearby blasts drop a small flame or falling lava
            // around the ball and send up a large smoke puff.
            if (particles && age < LIFE && age % 2 == 0) {
                particle(level, age % 4 == 0 ? ParticleTypes.FALLING_LAVA : ParticleTypes.SMALL_FLAME,
                        x + spread(radius), y + radius * (0.5 + RANDOM.nextDouble()),
                        z + spread(radius), spread(0.03), -0.05, spread(0.03));
                particle(level, ParticleTypes.LARGE_SMOKE, x + spread(radius * 0.5), y + radius,
                        z + spread(radius * 0.5), spread(0.04), 0.12, spread(0.04));
            }
            // Removed at age 14, the same point where rendering would stop.
            return age >= LIFE;
        }

        @Override
        void renderGlow(ClientLevel level, float partialTick) {
            double t = time(partialTick);
            if (t >= LIFE) {
                return;
            }
            double r = ballRadius(t);
            // The ball's centre rises with its radius, so it grows upward from the blast point
            // instead of sinking into the ground.
            double cy = y + 0.4 + r * 0.55;
            Mesh m = MESH;
            double distance = m.distance(x, cy, z);
            // Culled beyond 520 blocks, or when a box 2.2 radii wide, with room for the flare, is
            // out of view.
            if (distance > 520.0 || !m.visible(x - r * 2.2, cy - r * 2.2, z - r * 2.2,
                    x + r * 2.2, cy + r * 2.2, z + r * 2.2)) {
                return;
            }
            // Full detail within 48 blocks; further away the distance is padded by 60 before the
            // usual bands.
            int lod = distance < 48.0 ? 0 : lod(distance + 60.0);
            float heat = (float) Math.exp(-t / 5.5);
            float light = light(t);
            // Noise amplitude 0.14 gives the small ball a rougher surface than the cataclysm's; t
            // × 3 animates it faster.
            fireball(x, cy, z, r, 0.9, FIRE_ROWS[lod], FIRE_COLS[lod], heat, light, 0.14f, t * 3.0, seed);
            fire(0.30f + 0.55f * heat);
            // A flat camera-facing glow disc of 2.1 radii around the ball at 40% of its light.
            flare(x, cy, z, 2.1 * r, fireR, fireG, fireB, 0.40f * light, 12);
        }

        @Override
        void renderTop(ClientLevel level, float partialTick) {
            double t = time(partialTick);
            // Tongues are only drawn within NEAR.
            if (t >= LIFE || MESH.distance(x, y, z) > NEAR) {
                return;
            }
            double r = ballRadius(t);
            double cy = y + 0.4 + r * 0.55;
            float heat = (float) Math.exp(-t / 5.5);
            float light = light(t);
            // Tongues reach full length once the fast growth ends at tick 3.
            double grow = Math.min(1.0, t / 3.0);
            // Flame tongues licking out of the ball, hot at the root and cooler at the tip.
            fire(heat * 0.9f + 0.1f);
            float hr = fireR;
            float hg = fireG;
            float hb = fireB;
            fire(0.25f);
            for (int i = 0; i < tongueX.length; i++) {
                // Each tongue flickers between 70% and 100% of its length on its own phase.
                double flicker = 0.85 + 0.15 * Math.sin(t * 2.3 + i * 1.7);
                double length = r * tongueLength[i] * (0.5 + 0.5 * grow)
                        * Math.sqrt(Math.max(0.0, 1.0 - t / LIFE)) * flicker;
                // Tongues start inside the ball at 60% of its radius, taper from 0.45 r to 0.05 r,
                // rise by an extra quarter of their length at the tip, and are brightest near the
                // root.
                double from = r * 0.6;
                softStreak(x + tongueX[i] * from, cy + tongueY[i] * from, z + tongueZ[i] * from,
                        x + tongueX[i] * (from + length),
                        cy + tongueY[i] * (from + length) + length * 0.25,
                        z + tongueZ[i] * (from + length),
                        0.45 * r, 0.05 * r, hr, hg, hb, fireR, fireG, fireB, 0.75f * light, 0.20);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // The great cataclysm: fireball, head, cap, stem, rings, surge, shock, debris, decay.
    // ---------------------------------------------------------------------------------------
    private static final class Cataclysm extends Fx {
        /**
         * Lifetime in ticks; AIR is the lift from which the blast counts as an air burst, ROUND
         * the lift by which its shells are fully round, CRATER_DEPTH the crater's depth as a
         * fraction of its radius.
         */
        static final int DURATION = 760;
        static final double AIR = 4.0;
        static final double ROUND = 16.0;
        static final double CRATER_DEPTH = 0.375;

        final float scale;
        /**
         * crater, lethal and reach are horizontal radii in blocks; rMax, half the crater, is the
         * fireball's full radius and height is how high the cloud finally climbs.
         */
        final double crater;
        final double lethal;
        final double reach;
        final double rMax;
        final double height;
        final double seed;

        /**
         * lift is the burst's height above the ground; floor is the ground level below it, equal
         * to y for surface bursts.
         */
        final double lift;
        final boolean air;
        final double floor;
        /**
         * groundK scales everything drawn on the ground and stemK the stem; both are 1 for surface
         * bursts.
         */
        final float groundK;
        final float stemK;
        /**
         * Radius of ground the fireball reaches, used for crater glow, fire, dirt and debris; 0
         * when the burst is too high.
         */
        final double touch;
        /**
         * roundK blends the shells from flattened domes (0) to spheres (1); domeYs and shockYs are
         * their vertical scales.
         */
        final double roundK;
        final double domeYs;
        final double shockYs;

        /**
         * Age at which the main report plays; debrisCount is how many debris slots this blast
         * uses.
         */
        final int boomAt;
        final int debrisCount;
        /**
         * Per-debris state: current position, last tick's position for interpolation, velocity,
         * age since launch (−1 before it) and whether still airborne.
         */
        final double[] px = new double[MAX_DEBRIS];
        final double[] py = new double[MAX_DEBRIS];
        final double[] pz = new double[MAX_DEBRIS];
        final double[] ox = new double[MAX_DEBRIS];
        final double[] oy = new double[MAX_DEBRIS];
        final double[] oz = new double[MAX_DEBRIS];
        final double[] vx = new double[MAX_DEBRIS];
        final double[] vy = new double[MAX_DEBRIS];
        final double[] vz = new double[MAX_DEBRIS];
        final int[] debrisAge = new int[MAX_DEBRIS];
        final boolean[] flying = new boolean[MAX_DEBRIS];
        /**
         * Set once the shock shell has passed the camera.
         */
        boolean felt;

        /**
         * Fixed draws for each cloud part, with as many columns as that part reads per puff.
         */
        final Draws headDraws = new Draws(HEAD_PUFFS, 7);
        final Draws capDraws = new Draws(CAP_PUFFS, 7);
        final Draws stemDraws = new Draws(STEM_PUFFS, 7);
        final Draws footDraws = new Draws(FOOT_PUFFS, 5);
        final Draws hazeDraws = new Draws(HAZE_PUFFS, 5);
        final Draws ringDraws = new Draws(RING_PUFFS, 4);
        final Draws surgeDraws = new Draws(SURGE_PUFFS, 5);
        /**
         * A random horizontal direction toward which head and stem lean over time.
         */
        final double windX;
        final double windZ;

        Cataclysm(ClientLevel level, Vec3 ground, float scale, float crater, float lethal, float reach, float lift) {
            super(ground);
            this.age = LEAD;
            this.scale = Mth.clamp(scale, 0.2f, 3f);
            // Payload radii of 1 or less mean unset: the crater defaults to 96 × scale, reach to
            // 2.4 craters and never less than one crater, lethal to the crater.
            this.crater = crater > 1f ? crater : 96.0 * this.scale;
            this.reach = reach > 1f ? Math.max(reach, this.crater) : 2.4 * this.crater;
            this.lethal = lethal > 1f ? lethal : this.crater;
            this.rMax = 0.5 * this.crater;
            this.height = 135.0 * this.scale;
            // Lift is capped at 512; from AIR (4 blocks) up it is an air burst whose floor lies
            // lift below the burst point.
            this.lift = lift > 0f ? Math.min(lift, 512.0) : 0.0;
            this.air = this.lift >= AIR;
            this.floor = air ? y - this.lift : y;
            // Higher bursts leave less on the ground and less of a stem.
            this.groundK = air ? 1f - (float) smooth(AIR, 0.6 * this.crater, this.lift) : 1f;
            // The stem fades as lift rises from a quarter to 60% of the cloud height.
            this.stemK = air ? 1f - (float) smooth(0.25 * height, 0.6 * height, this.lift) : 1f;
            double depth = CRATER_DEPTH * this.crater;
            // touch shrinks as the burst rises toward the crater depth. Example: crater 96 (depth
            // 36) with lift 18 gives 96 × sqrt(1 − 0.5^1.43) ≈ 76; at lift 36 or more it is 0.
            // Surface bursts use the whole crater.
            this.touch = !air ? this.crater
                    : this.lift >= depth ? 0.0
                    : this.crater * Math.sqrt(1.0 - Math.pow(this.lift / depth, 1.4285714285714286));
            // Example: roundK is 0 at a lift of 4 and 1 from 16, so domeYs goes from 0.55 to 1 and
            // shockYs from 0.62 to 1.
            this.roundK = air ? smooth(AIR, ROUND, this.lift) : 0.0;
            this.domeYs = Mth.lerp(roundK, 0.55, 1.0);
            this.shockYs = Mth.lerp(roundK, 0.62, 1.0);
            seed = RANDOM.nextDouble() * 100.0;
            double wind = RANDOM.nextDouble() * TWO_PI;
            windX = Math.cos(wind);
            windZ = Math.sin(wind);
            Vec3 camera = camera();
            // Estimated fireball height, used only to time the boom.
            double fy = y + 0.4 * rMax * (1.0 - roundK);
            double dx = x - camera.x;
            double dy = fy - camera.y;
            double dz = z - camera.z;
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            double distance = Math.sqrt(horizontal * horizontal + dy * dy);
            // Inside the reach the report travels at the shock's 5.5 blocks per tick, beyond it at
            // sound speed. Example: 400 blocks with reach 230 give 41.8 + 10 → 51 ticks; never
            // fewer than 3.
            int boomDelay = (int) (distance <= this.reach ? distance / 5.5
                    : this.reach / 5.5 + (distance - this.reach) / SOUND_SPEED);
            this.boomAt = (int) Math.max(3.0, boomDelay);

            Minecraft minecraft = Minecraft.getInstance();
            Camera view = minecraft.gameRenderer.getMainCamera();
            double yaw = Math.toRadians(view.getYRot());
            double pitch = Math.toRadians(view.getXRot());
            // Cosine between the view direction, built from yaw and pitch as in Mesh.setup, and
            // the direction to the fireball.
            double look = (-Math.sin(yaw) * Math.cos(pitch) * dx - Math.sin(pitch) * dy
                    + Math.cos(yaw) * Math.cos(pitch) * dz) / Math.max(1e-3, distance);
            // A cosine of −0.25 or less gives 0 and looking straight at it gives 1.
            float facingIt = (float) Mth.clamp((look + 0.25) / 1.25, 0.0, 1.0);
            float nearIt = (float) Mth.clamp(1.0 - distance / 1300.0, 0.0, 1.0);
            // The flash mixes facing, nearness (gone at 1300 blocks) and scale, clamped to at
            // least 0.15; anyone inside the lethal radius horizontally gets at least 0.9.
            float flash = Mth.clamp((0.30f + 0.75f * facingIt) * (0.35f + 0.65f * nearIt)
                    * (0.75f + 0.25f * Math.min(1f, this.scale)), 0.15f, 1f);
            if (horizontal < this.lethal) {
                flash = Math.max(flash, 0.9f);
            }
            ClientCreeperFx.addFlash(flash);

            // Debris only when the fireball touches ground: 48 × scale at near detail, 20 × scale
            // at middle detail, none far away, never above MAX_DEBRIS.
            int lod = lod(distance - rMax);
            debrisCount = touch < 1.0 ? 0
                    : lod == 0 ? Math.min(MAX_DEBRIS, Math.round(48f * this.scale))
                    : (lod == 1 ? Math.min(MAX_DEBRIS, Math.round(20f * this.scale)) : 0);
            for (int i = 0; i < debrisCount; i++) {
                debrisAge[i] = -1;
            }
        }

        @Override
        int rank() {
            return 0;
        }

        /**
         * Grows as (t/30)^0.4 to rMax by tick 30, with t floored at 0.3 so it is never zero, then
         * swells 18% more by tick 280. Example: tick 3 gives about 0.40 rMax.
         */
        double fireRadius(double t) {
            double grow = t < 30 ? Math.pow(Math.max(t, 0.3) / 30.0, 0.4) : 1.0;
            return rMax * grow * (1.0 + 0.18 * smooth(30, 280, t));
        }

        // How far the head has risen, from 0 to 1.
        double rise(double t) {
            return smooth(20, 340, t);
        }

        /**
         * The head starts 0.6 fireball radii up and climbs to 0.6 rf + height − 0.6 rMax. For air
         * bursts roundK scales down the starting offset, so a fully round burst starts centred on
         * its own point.
         */
        double headHeight(double t, double fireRadius) {
            double rise = rise(t);
            return 0.6 * fireRadius * (air ? Mth.lerp(roundK, 1.0, rise) : 1.0)
                    + rise * (height - 0.6 * rMax);
        }

        /**
         * Decays with a 60-tick time constant: about 0.37 at tick 60.
         */
        static float heat(double t) {
            return (float) Math.exp(-t / 60.0);
        }

        /**
         * At least 0.30 until tick 200, then faded to zero by tick 330.
         */
        static float light(double t) {
            return (0.30f + 0.70f * heat(t)) * (1f - (float) smooth(200, 330, t));
        }

        /**
         * Overall opacity of the cloud, fading between ticks 540 and 740.
         */
        static float life(double t) {
            return 1f - (float) smooth(540, 740, t);
        }

        /**
         * How far the head has drifted with the wind, up to 10% of the cloud height by tick 700.
         */
        double drift(double t) {
            return 0.10 * height * smooth(60, 700, t);
        }

        // Mushroom proportions: the stem thickens and the cap widens and flattens over time.
        double stemRadius(double t) {
            // Grows from 55% to 100% of 0.13 craters between ticks 12 and 120.
            return 0.13 * crater * (0.55 + 0.45 * smooth(12, 120, t));
        }

        /**
         * Cap ring radius follows the fireball and keeps widening late; capMinor is the tube
         * radius, and capSquash flattens the tube vertically from 0.72 to 0.37.
         */
        double capMajor(double t, double rf) {
            return rf * (0.55 + 0.75 * smooth(22, 280, t)) + 0.30 * crater * smooth(280, 760, t);
        }

        double capMinor(double t, double rf) {
            return rf * (0.40 + 0.28 * smooth(22, 280, t)) * (1.0 + 0.30 * smooth(300, 760, t));
        }

        static double capSquash(double t) {
            return 0.72 - 0.35 * smooth(300, 760, t);
        }

        // Faster than sound; stops at the reach.
        double shockRadius(double t) {
            // Example: a reach of 230 is met at about tick 42, after which the radius holds.
            return Math.min(reach, GREAT_SHOCK_SPEED * t);
        }

        double surgeRadius(double t) {
            // Approaches 1.75 craters with a 55-tick time constant, reaching about 63% of that at
            // tick 55.
            return 1.75 * crater * (1.0 - Math.exp(-t / 55.0));
        }

        // Radius at which an air-burst shock shell meets the ground below it.
        double groundShock(double shock) {
            // For a surface burst the shell meets the ground at its own radius.
            if (!air) {
                return shock;
            }
            // Otherwise the shell is an ellipsoid lift above the floor and cuts it at shock ×
            // sqrt(1 − (lift / (shock × shockYs))²). Example: lift 30, shock 50 and shockYs 1 give
            // 40; until the shell reaches down, 0.
            double down = lift / (shock * shockYs + 1e-6);
            return down < 1.0 ? shock * Math.sqrt(1.0 - down * down) : 0.0;
        }

        @Override
        boolean tick(ClientLevel level, Vec3 camera) {
            age++;
            double t = age;
            double dx = camera.x - x;
            double dz = camera.z - z;
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            double dy = camera.y - (y + 0.4 * rMax);
            double distance = Math.sqrt(horizontal * horizontal + dy * dy);
            // nearK falls to 0 at 1.3 reaches horizontally; farK falls with distance but stays
            // between 0.1 and 1.
            float nearK = (float) Mth.clamp(1.0 - horizontal / (1.3 * reach), 0.0, 1.0);
            float farK = (float) Mth.clamp(1.2 - distance / 1000.0, 0.1, 1.0);
            double shock = shockRadius(t);

            // Before the report arrives, a light shake builds over the first 6 ticks for nearby
            // viewers.
            if (!felt && age < boomAt) {
                ClientCreeperFx.addShake(0.16f * nearK * (float) smooth(0, 6, t));
            }
            // Contact test: an ellipsoid around the burst point for air bursts, a cylinder with a
            // height band for surface bursts.
            if (!felt && (air
                    ? horizontal * horizontal + Mth.square((camera.y - y) / shockYs) <= shock * shock
                    : horizontal <= shock && Math.abs(camera.y - y) < 40.0 + 0.4 * shock)) {
                felt = true;
                // k is 1 at the centre and 0 at the reach; horizontal is at most the shock radius
                // here, which never exceeds the reach, so k is not negative.
                float k = (float) (1.0 - horizontal / reach);
                ClientCreeperFx.addShake(Math.min(1.7f, 0.95f + 0.75f * k));
                ClientCreeperFx.addFlash(0.22f * k);
                thump(level, 3f);
            }

            float loud = Math.min(1f, 0.55f + 0.45f * scale);
            // The sound schedule is keyed to exact ages: the main report and its layers at boomAt,
            // then echoes 22, 55, 110 and 170 ticks later.
            if (age == boomAt) {
                // The main report when the sound arrives, then fading echoes.
                farSound(level, x, y, z, SoundEvents.GENERIC_EXPLODE.value(), loud, 0.5f);
                farSound(level, x, y, z, SoundEvents.GENERIC_EXPLODE.value(), 0.9f * loud, 0.62f);
                farSound(level, x, y, z, SoundEvents.LIGHTNING_BOLT_THUNDER, loud, 0.5f);
                farSound(level, x, y, z, SoundEvents.WARDEN_SONIC_BOOM, 0.8f * loud, 0.5f);
                farSound(level, x, y, z, SoundEvents.DRAGON_FIREBALL_EXPLODE, 0.8f * loud, 0.5f);
                // The custom report only for blasts of scale 0.9 and up.
                if (scale >= 0.9f) {
                    farSound(level, x, y, z, ModSounds.CREEPER_COLOSSUS_CATACLYSM.get(), loud, 1f);
                }
                // A viewer the shock never reached still feels the report arrive.
                if (!felt) {
                    ClientCreeperFx.addShake(0.55f * farK);
                }
            } else if (age == boomAt + 22) {
                farSound(level, x, y, z, SoundEvents.GENERIC_EXPLODE.value(), 0.7f * loud, 0.5f);
                farSound(level, x, y, z, SoundEvents.LIGHTNING_BOLT_THUNDER, 0.7f * loud, 0.5f);
            } else if (age == boomAt + 55) {
                farSound(level, x, y, z, SoundEvents.LIGHTNING_BOLT_THUNDER, 0.55f * loud, 0.55f);
            } else if (age == boomAt + 110) {
                farSound(level, x, y, z, SoundEvents.LIGHTNING_BOLT_THUNDER, 0.4f * loud, 0.5f);
            } else if (age == boomAt + 170) {
                // One last low report.
                farSound(level, x, y, z, SoundEvents.GENERIC_EXPLODE.value(), 0.3f * loud, 0.5f);
            }

            // For 220 ticks after the report a rumble decays with a 70-tick time constant.
            if (age >= boomAt && age < boomAt + 220) {
                // Rumble that decays after the report arrives.
                float k = (float) Math.exp(-(age - boomAt) / 70.0);
                ClientCreeperFx.addShake(k * Math.max(0.75f * nearK, 0.30f * farK));
            }

            // Every 15 ticks between ages 40 and 600, a fire or lava sound from a random point in
            // the touched area when the camera is within 48 blocks of it; the square root spreads
            // points evenly over the disc.
            if (age > 40 && age < 600 && age % 15 == 0 && touch >= 1 && horizontal < touch + 48) {
                double angle = RANDOM.nextDouble() * TWO_PI;
                double r = touch * Math.sqrt(RANDOM.nextDouble());
                double cx = x + Math.cos(angle) * r;
                double cz = z + Math.sin(angle) * r;
                level.playLocalSound(cx, groundY(level, cx, cz, floor, crater * 0.6), cz,
                        age % 30 == 0 ? SoundEvents.FIRE_AMBIENT : SoundEvents.LAVA_POP,
                        SoundSource.HOSTILE, 2f, 0.6f + RANDOM.nextFloat() * 0.4f, false);
            }

            // Particles only near the blast; debris motion and the atmosphere run at any distance.
            boolean close = distance < reach + 96.0;
            if (close) {
                particles(level, camera, t, horizontal);
            }
            tickDebris(level, camera, close);
            atmosphere(t, distance, horizontal);
            return age >= DURATION;
        }

        private void atmosphere(double t, double distance, double horizontal) {
            // Envelope: a fast swell and a slow decay back to nothing.
            double envelope = smooth(0, 8, t) * (t < 80 ? 1.0 : Math.exp(-(t - 80) / 140.0));
            // Proximity is full within 300 blocks and falls to its 0.15 floor by 1320.
            float prox = (float) Mth.clamp(1.25 - distance / 1200.0, 0.15, 1.0);
            // Example: at tick 80, 600 blocks away, scale 1: envelope 1 × prox 0.75 × 1 gives tint
            // 0.75.
            float tint = (float) envelope * prox * (0.55f + 0.45f * Math.min(1f, scale));
            // The colour follows whichever cataclysm raised skyTint highest this tick.
            if (tint > skyTint) {
                skyTint = tint;
                // Hot orange haze → charcoal sky.
                float late = (float) smooth(40, 360, t);
                tintR = Mth.lerp(late, 1.0f, 0.50f);
                tintG = Mth.lerp(late, 0.52f, 0.30f);
                tintB = Mth.lerp(late, 0.22f, 0.20f);
            }
            // Terrain dust: thinner for high air bursts, present between ticks 15 and 700, and
            // fading with horizontal distance beyond about 1.2 reaches.
            float thick = (air ? 0.3f + 0.7f * groundK : 1f)
                    * (float) (smooth(15, 90, t) * (1.0 - smooth(300, 700, t))
                    * Mth.clamp(1.15 - horizontal / (1.2 * reach + 60), 0.0, 1.0));
            dust = Math.max(dust, thick);
            // Screen veil, stronger when close.
            float nearIt = (float) Mth.clamp(1.0 - distance / (2.0 * reach), 0.0, 1.0);
            veil = Math.max(veil, 0.28f * tint * (0.4f + 0.6f * nearIt));
        }

        private void particles(ClientLevel level, Vec3 camera, double t, double horizontal) {
            // Every group below goes through the shared budget, so later groups can be starved
            // when it runs out.
            double rf = fireRadius(t);
            double hc = headHeight(t, rf);
            double fy = y + hc;
            double ss = Math.sqrt(scale);

            // Detonation: emitters around the base and flashes at the head for the first four
            // ticks.
            if (t <= 4) {
                for (int i = 0; i < 5; i++) {
                    particle(level, ParticleTypes.EXPLOSION_EMITTER, x + spread(rf * 0.6),
                            y + 2 + RANDOM.nextDouble() * rf * 0.6, z + spread(rf * 0.6), 0, 0, 0);
                }
                for (int i = 0; i < 3; i++) {
                    particle(level, ParticleTypes.FLASH, x + spread(rf * 0.4),
                            fy + spread(rf * 0.3), z + spread(rf * 0.4), 0, 0, 0);
                }
            }

            // Ground thrown up out of the crater.
            if (t <= 36 && touch >= 1) {
                BlockParticleOption dirt = null;
                // Dirt from the inner half of the touched area, block resampled every seventh
                // particle, launched up and outward faster for larger blasts.
                for (int i = 0; i < 22; i++) {
                    double angle = RANDOM.nextDouble() * TWO_PI;
                    double r = touch * 0.5 * RANDOM.nextDouble();
                    double cx = x + Math.cos(angle) * r;
                    double cz = z + Math.sin(angle) * r;
                    double cy = groundY(level, cx, cz, floor, crater * 0.6) + 0.4;
                    if (dirt == null || i % 7 == 0) {
                        dirt = debris(level, cx, cy, cz);
                    }
                    if (dirt != null) {
                        double out = (0.5 + 1.1 * RANDOM.nextDouble()) * ss;
                        particle(level, dirt, cx, cy, cz, Math.cos(angle) * out,
                                (0.8 + 1.4 * RANDOM.nextDouble()) * ss, Math.sin(angle) * out);
                    }
                }
            }
            // For the first 90 ticks, explosions, lava and flames from the fireball's surface.
            if (t <= 90) {
                for (int i = 0; i < 8; i++) {
                    double u = RANDOM.nextDouble() * TWO_PI;
                    double v = Math.asin(RANDOM.nextDouble() * 2.0 - 1.0);
                    double ddx = Math.cos(v) * Math.cos(u);
                    double ddy = Math.sin(v);
                    double ddz = Math.cos(v) * Math.sin(u);
                    ParticleOptions type = i % 4 == 0 ? ParticleTypes.EXPLOSION
                            : (i % 4 == 1 ? ParticleTypes.LAVA : ParticleTypes.FLAME);
                    particle(level, type, x + ddx * rf, fy + ddy * rf * 0.9, z + ddz * rf,
                            ddx * 0.2, 0.1 + ddy * 0.1, ddz * 0.2);
                }
            }

            // Smoke around the foot of the stem.
            if (t >= 12 && t <= 420 && stemK > 0.01f) {
                double rs = 0.13 * crater;
                for (int i = 0; i < 6; i++) {
                    // For raised bursts each particle is kept with probability stemK.
                    if (stemK < 1f && RANDOM.nextFloat() > stemK) {
                        continue;
                    }
                    double angle = RANDOM.nextDouble() * TWO_PI;
                    double r = rs * (0.5 + 1.8 * RANDOM.nextDouble());
                    double cx = x + Math.cos(angle) * r;
                    double cz = z + Math.sin(angle) * r;
                    if (i % 2 == 0) {
                        particle(level, ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, cx,
                                floor + RANDOM.nextDouble() * 8, cz, 0, 0.12, 0);
                    } else {
                        particle(level, ParticleTypes.LARGE_SMOKE, cx, floor + 1 + RANDOM.nextDouble() * 4,
                                cz, Math.cos(angle) * 0.18, 0.05, Math.sin(angle) * 0.18);
                    }
                }
            }

            double drift = drift(t);
            double hx = x + windX * drift;
            double hz = z + windZ * drift;
            double major = capMajor(t, rf);
            double minor = capMinor(t, rf);
            // Smoke on the cap's torus.
            if (t >= 30 && t <= 520) {
                // Random points on the cap torus: one angle around the ring, one around the tube.
                double squash = capSquash(t);
                for (int i = 0; i < 5; i++) {
                    double angle = RANDOM.nextDouble() * TWO_PI;
                    double tube = RANDOM.nextDouble() * TWO_PI;
                    double ring = major + Math.cos(tube) * minor;
                    double cx = hx + Math.cos(angle) * ring;
                    double cz = hz + Math.sin(angle) * ring;
                    double cy = fy - 0.15 * rf + Math.sin(tube) * minor * squash;
                    particle(level, i % 2 == 0 ? ParticleTypes.LARGE_SMOKE : ParticleTypes.CAMPFIRE_COSY_SMOKE,
                            cx, cy, cz, Math.cos(angle) * 0.06, 0.03, Math.sin(angle) * 0.06);
                }
            }

            // Particles along the cloud's visible outline (stem sides, head edge, cap underside),
            // fewer with distance.
            double lookX = hx - camera.x;
            double lookY = fy - camera.y;
            double lookZ = hz - camera.z;
            double seen = Math.sqrt(lookX * lookX + lookY * lookY + lookZ * lookZ);
            // 10 outline particles within NEAR of the head, 5 within 320 blocks, none beyond that
            // or when the camera sits at the head.
            int edges = seen <= 1e-3 ? 0 : seen < NEAR ? 10 : seen < 320.0 ? 5 : 0;
            if (t >= 30 && t <= 640 && edges > 0) {
                // Normalised view direction; s is the horizontal axis across it and u = look × s
                // the axis up the screen, so outline points fall on the cloud's silhouette as seen
                // from the camera.
                lookX /= seen;
                lookY /= seen;
                lookZ /= seen;
                double across = Math.sqrt(lookX * lookX + lookZ * lookZ) + 1e-6;
                double sx = -lookZ / across;
                double sz = lookX / across;
                double ux = lookY * sz;
                double uy = lookZ * sx - lookX * sz;
                double uz = -lookY * sx;
                double base = floor - 3;
                double top = Math.max(base + 6, fy - 0.3 * rf);
                double ys = 1.0 - 0.22 * rise(t);
                for (int i = 0; i < edges; i++) {
                    // Stem outline points are thinned by stemK, like the stem puffs.
                    if (i % 3 == 0 && stemK < 1f && RANDOM.nextFloat() >= stemK) {
                        continue;
                    }
                    double side = RANDOM.nextBoolean() ? 1 : -1;
                    double qx;
                    double qy;
                    double qz;
                    if (i % 3 == 0) {
                        // Stem silhouette.
                        double u = 0.1 + 0.85 * RANDOM.nextDouble();
                        // Same skirt profile as the stem puffs: wider near the foot and bent by
                        // the drift.
                        double rs = stemRadius(t) * (1.0 + 1.5 * Math.exp(-7.0 * u))
                                * (0.9 + 0.4 * RANDOM.nextDouble());
                        double bend = drift * u * Math.sqrt(u);
                        qx = x + windX * bend + sx * side * rs;
                        qy = base + u * (top - base);
                        qz = z + windZ * bend + sz * side * rs;
                    } else if (i % 3 == 1) {
                        // Head edge in the view plane.
                        double angle = RANDOM.nextDouble() * TWO_PI;
                        double c = Math.cos(angle);
                        double sn = Math.sin(angle);
                        double r = rf * (0.85 + 0.30 * RANDOM.nextDouble());
                        // Head points lie on a circle across the view, pulled 0.2 radii toward the
                        // camera so they sit on the near side.
                        qx = hx + (sx * c + ux * sn) * r - lookX * rf * 0.2;
                        qy = fy + uy * sn * r * ys - lookY * rf * 0.2;
                        qz = hz + (sz * c + uz * sn) * r - lookZ * rf * 0.2;
                    } else {
                        // Cap underside.
                        double r = major + minor * (0.5 + 0.6 * RANDOM.nextDouble());
                        qx = hx + sx * side * r;
                        qy = fy - 0.15 * rf + spread(minor * 0.4);
                        qz = hz + sz * side * r;
                    }
                    // Particle type by index modulo 4, independent of the region chosen by modulo
                    // 3.
                    switch (i % 4) {
                        case 0 -> particle(level, ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, qx, qy, qz,
                                0, 0.03, 0);
                        case 1 -> particle(level, ParticleTypes.WHITE_ASH, qx, qy, qz,
                                spread(0.03), -0.02, spread(0.03));
                        default -> particle(level, ParticleTypes.LARGE_SMOKE, qx, qy, qz,
                                sx * side * 0.04, 0.02, sz * side * 0.04);
                    }
                }
            }

            // Shock on the terrain.
            double shock = shockRadius(t);
            // Ground dust only while the shock is still growing, has reached the floor, and its
            // front is within 120 blocks of the camera horizontally.
            double front = groundShock(shock);
            if (shock < reach && front >= 1.0 && Math.abs(horizontal - front) < 120.0 && groundK > 0.01f) {
                double bearing = Math.atan2(camera.z - z, camera.x - x);
                BlockParticleOption dirt = null;
                for (int i = 0; i < 26; i++) {
                    if (groundK < 1f && RANDOM.nextFloat() > groundK) {
                        continue;
                    }
                    // Even draws cluster within ±40/front radians of the camera's bearing, odd
                    // ones land anywhere on the ring.
                    double angle = i % 2 == 0
                            ? bearing + spread(Math.min(Math.PI, 40.0 / Math.max(1.0, front)))
                            : RANDOM.nextDouble() * TWO_PI;
                    double c = Math.cos(angle);
                    double s = Math.sin(angle);
                    double cx = x + c * front;
                    double cz = z + s * front;
                    double cy = groundY(level, cx, cz, floor, 10.0 + 0.35 * front) + 0.2;
                    if (i % 3 == 0) {
                        particle(level, ParticleTypes.CLOUD, cx, cy + 0.5, cz, c * 0.6, 0.08, s * 0.6);
                    } else if (i % 5 == 1) {
                        particle(level, ParticleTypes.POOF, cx, cy + 1.0, cz, c * 0.4, 0.1, s * 0.4);
                    } else {
                        if (dirt == null || i % 8 == 0) {
                            dirt = debris(level, cx, cy, cz);
                        }
                        if (dirt != null) {
                            particle(level, dirt, cx, cy, cz, c * 0.6, 0.3 + 0.4 * RANDOM.nextDouble(), s * 0.6);
                        }
                    }
                }
            }

            // Following surge.
            if (t <= 400 && groundK > 0.01f) {
                // Smoke along the slower surge ring, thinned by groundK.
                double surge = surgeRadius(t);
                for (int i = 0; i < 10; i++) {
                    if (groundK < 1f && RANDOM.nextFloat() > groundK) {
                        continue;
                    }
                    double angle = RANDOM.nextDouble() * TWO_PI;
                    double c = Math.cos(angle);
                    double s = Math.sin(angle);
                    double cx = x + c * surge;
                    double cz = z + s * surge;
                    double cy = groundY(level, cx, cz, floor, 10.0 + 0.35 * surge) + 0.5
                            + RANDOM.nextDouble() * 4.0;
                    particle(level, i % 3 == 0 ? ParticleTypes.CAMPFIRE_COSY_SMOKE : ParticleTypes.LARGE_SMOKE,
                            cx, cy, cz, c * 0.25, 0.04, s * 0.25);
                }
            }

            // Fire and smoke on the crater floor.
            if (t >= 20 && t <= 620 && touch >= 1) {
                for (int i = 0; i < 5; i++) {
                    double angle = RANDOM.nextDouble() * TWO_PI;
                    // The square root keeps points evenly spread over the crater disc.
                    double r = touch * Math.sqrt(RANDOM.nextDouble());
                    double cx = x + Math.cos(angle) * r;
                    double cz = z + Math.sin(angle) * r;
                    double cy = groundY(level, cx, cz, floor, crater * 0.6) + 0.3;
                    ParticleOptions type = i % 3 == 0 ? ParticleTypes.LAVA
                            : (i % 2 == 0 ? ParticleTypes.LARGE_SMOKE : ParticleTypes.FLAME);
                    particle(level, type, cx, cy, cz, spread(0.02), 0.05, spread(0.02));
                }
                if (age % 7 == 0) {
                    particle(level, ParticleTypes.CAMPFIRE_COSY_SMOKE,
                            x + spread(touch * 0.6), floor, z + spread(touch * 0.6), 0, 0.07, 0);
                }
            }

            // Ash and embers falling around the camera.
            double ashRange = 2.6 * crater + 80.0;
            // Falls within 2.6 craters + 80 blocks of the centre, between ticks 30 and 680.
            if (horizontal < ashRange && t >= 30 && t <= 680) {
                double envelope = smooth(30, 100, t) * (1.0 - smooth(560, 680, t));
                double prox = 1.0 - horizontal / ashRange;
                // Up to 28 per tick, and at least 35% of that at the edge of the range. Example:
                // full envelope halfway out gives round(28 × 0.675) = 19.
                int count = (int) Math.round(28 * envelope * (0.35 + 0.65 * prox));
                for (int i = 0; i < count; i++) {
                    double cx = camera.x + spread(36);
                    double cz = camera.z + spread(36);
                    double cy = camera.y + 6 + RANDOM.nextDouble() * 22;
                    // Of every 20: 9 white ash, 6 ash, 3 small flames and 2 falling lava; after
                    // tick 300 those 2 become small flames as well.
                    int kind = i % 20;
                    if (kind < 9) {
                        particle(level, ParticleTypes.WHITE_ASH, cx, cy, cz,
                                spread(0.02), -0.02, spread(0.02));
                    } else if (kind < 15) {
                        particle(level, ParticleTypes.ASH, cx, cy, cz, 0, 0, 0);
                    } else if (kind >= 18 && t <= 300) {
                        // Falling embers only while it is still hot.
                        particle(level, ParticleTypes.FALLING_LAVA, cx, cy, cz, 0, 0, 0);
                    } else {
                        particle(level, ParticleTypes.SMALL_FLAME, cx, cy, cz,
                                spread(0.02), -0.06, spread(0.02));
                    }
                }
            }
        }

        /**
         * Launches slot i at age 3 + i % 6, spreading launches over six ticks, then moves it once
         * per tick until it lands.
         */
        private void tickDebris(ClientLevel level, Vec3 camera, boolean close) {
            double ss = Math.sqrt(scale);
            for (int i = 0; i < debrisCount; i++) {
                if (debrisAge[i] < 0) {
                    if (age != 3 + i % 6) {
                        continue;
                    }
                    double angle = RANDOM.nextDouble() * TWO_PI;
                    // The launch point lies within the smaller of a quarter crater and half the
                    // touched radius.
                    double r = Math.min(crater * 0.25, touch * 0.5) * RANDOM.nextDouble();
                    px[i] = x + Math.cos(angle) * r;
                    py[i] = floor + 2 + RANDOM.nextDouble() * 6;
                    pz[i] = z + Math.sin(angle) * r;
                    double out = (0.9 + 1.7 * RANDOM.nextDouble()) * ss;
                    vx[i] = Math.cos(angle) * out;
                    vy[i] = (1.2 + 1.5 * RANDOM.nextDouble()) * ss;
                    vz[i] = Math.sin(angle) * out;
                    // Previous position starts at the launch point so the first interpolated frame
                    // does not streak from the origin.
                    ox[i] = px[i];
                    oy[i] = py[i];
                    oz[i] = pz[i];
                    debrisAge[i] = 0;
                    flying[i] = true;
                }
                if (!flying[i]) {
                    continue;
                }
                debrisAge[i]++;
                // Keeps last tick's position for renderTop to interpolate with the partial tick.
                ox[i] = px[i];
                oy[i] = py[i];
                oz[i] = pz[i];
                // Gravity of 0.055 first, then 0.992 drag on all three components, then the move.
                vy[i] -= 0.055;
                vx[i] *= 0.992;
                vy[i] *= 0.992;
                vz[i] *= 0.992;
                px[i] += vx[i];
                py[i] += vy[i];
                pz[i] += vz[i];
                double near = Math.sqrt((px[i] - camera.x) * (px[i] - camera.x)
                        + (pz[i] - camera.z) * (pz[i] - camera.z));
                // Trail particles only while the blast is close and the piece within 260 blocks
                // horizontally.
                if (close && near < 260) {
                    particle(level, ParticleTypes.FLAME, px[i], py[i], pz[i], 0, 0, 0);
                    if (debrisAge[i] % 2 == 0) {
                        particle(level, ParticleTypes.LARGE_SMOKE, ox[i], oy[i], oz[i], 0, 0.02, 0);
                    }
                }
                // Terrain within crater × 0.6 + 48 of the floor is accepted.
                double ground = groundY(level, px[i], pz[i], floor, crater * 0.6 + 48);
                // Lands once falling at or just above the ground after at least 4 ticks, or stops
                // after 200 ticks; impact effects only within 160 blocks.
                if ((vy[i] < 0 && py[i] <= ground + 0.3 && debrisAge[i] > 4) || debrisAge[i] > 200) {
                    flying[i] = false;
                    if (near < 160) {
                        land(level, px[i], ground, pz[i], near);
                    }
                }
            }
        }

        private void land(ClientLevel level, double cx, double cy, double cz, double near) {
            for (int i = 0; i < 2; i++) {
                particle(level, ParticleTypes.LAVA, cx, cy + 0.3, cz, 0, 0, 0);
            }
            for (int i = 0; i < 5; i++) {
                particle(level, ParticleTypes.FLAME, cx + spread(1.0), cy + 0.4,
                        cz + spread(1.0), spread(0.1), 0.08, spread(0.1));
            }
            for (int i = 0; i < 3; i++) {
                particle(level, ParticleTypes.LARGE_SMOKE, cx + spread(1.0), cy + 0.6,
                        cz + spread(1.0), 0, 0.1, 0);
            }
            BlockParticleOption dirt = debris(level, cx, cy, cz);
            if (dirt != null) {
                for (int i = 0; i < 5; i++) {
                    particle(level, dirt, cx, cy + 0.2, cz, spread(0.3), 0.35, spread(0.3));
                }
            }
            // Impact sound within 64 blocks, at most one every 4 ticks across all cataclysms.
            if (near < 64 && impactSoundCooldown <= 0) {
                impactSoundCooldown = 4;
                level.playLocalSound(cx, cy, cz, SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.HOSTILE, 1.5f, 1.0f + RANDOM.nextFloat() * 0.3f, false);
            }
        }

        // Frustum test on the bounding box of the whole mushroom cloud.
        private boolean mushroom(double t, double rf, double hc) {
            // Box around stem, head and cap including drift, from 40 below the floor to above the
            // cap.
            double span = capMajor(t, rf) + capMinor(t, rf);
            double width = Math.max(rf * 1.4, span * 1.5) + drift(t);
            double top = y + hc + Math.max(rf * 1.3, span * 0.9);
            return MESH.visible(x - width, floor - 40, z - width, x + width, top, z + width);
        }

        /**
         * Called every frame with the head's distance minus the fireball radius, by both
         * renderGlow and renderSmoke. Example: at 160 blocks puffKeep is 0.75, giving puffGrow ≈
         * 1.10 and puffThick ≈ 1.12; at 500 it is one third.
         */
        private void detail(double d) {
            // Fewer, larger and thicker puffs with distance; the segment count switches with
            // hysteresis so it does not flicker at a boundary.
            puffKeep = 1f - 0.5f * (float) smooth(130, 190, d)
                    - (1f / 6f) * (float) smooth(380, 460, d);
            puffGrow = (float) Math.pow(puffKeep, -0.33);
            puffThick = (float) Math.pow(puffKeep, -0.40);
            // Hysteresis example: the count drops from 10 to 8 when puffKeep goes under 0.70 but
            // returns to 10 only above 0.80; a single call moves at most one step.
            if (puffSegments == 10 && puffKeep < 0.70f) {
                puffSegments = 8;
            } else if (puffSegments == 8 && puffKeep > 0.80f) {
                puffSegments = 10;
            } else if (puffSegments == 8 && puffKeep < 0.38f) {
                puffSegments = 6;
            } else if (puffSegments == 6 && puffKeep > 0.46f) {
                puffSegments = 8;
            }
        }

        /**
         * Detail state kept per cataclysm between frames and written by detail().
         */
        private float puffKeep = 1f;
        private float puffGrow = 1f;
        private float puffThick = 1f;
        private int puffSegments = 10;

        // A stable per-sprite rank (golden-ratio low-discrepancy, so any prefix is evenly spread)
        // thresholded against the kept fraction, with a soft edge so sprites fade in and out.
        private static float shown(int i, float kept) {
            // Example with kept 0.5: puff 1 has rank 0.618 and is hidden, puff 2 has rank 0.236
            // and is fully shown; ranks within 0.04 of kept are partly faded.
            double rank = i * 0.6180339887;
            rank -= Math.floor(rank);
            return Mth.clamp((float) ((kept + 0.04 - rank) / 0.08), 0f, 1f);
        }

        // Fireball detail level with hysteresis bands.
        private int ballLod;

        /**
         * Moves to 2 beyond 440, from 0 to 1 beyond 180, to 0 under 140, and from 2 to 1 under
         * 400; otherwise the last level stays.
         */
        private int ballLod(double d) {
            if (d > 440) ballLod = 2;
            else if (d > 180 && ballLod == 0) ballLod = 1;
            else if (d < 140) ballLod = 0;
            else if (d < 400 && ballLod == 2) ballLod = 1;
            return ballLod;
        }

        // Results of headPuff.
        private double puffX, puffY, puffZ, puffSize, puffDepth, puffDx, puffDy, puffDz, puffPhase;

        /** Places head puff i inside the head and writes its position, size and direction to the puff fields. */
        private void headPuff(int i, double t, double hx, double fy, double hz, double rf, double ys, double late) {
            Draws d = headDraws;
            // dy uniform in [−1, 1] with a uniform angle spreads directions evenly over the
            // sphere; each puff also turns slowly about the vertical axis at its own rate.
            double dy = 2 * d.get(i, 0) - 1;
            float angle = (float) (TWO_PI * d.get(i, 1) + 0.004 * t * (d.get(i, 5) - 0.5));
            double flat = Math.sqrt(1 - dy * dy);
            double dx = flat * Mth.cos(angle);
            double dz = flat * Mth.sin(angle);
            // Depth runs from 0.3 to 1 of the radius, biased outward by the square root.
            double depth = 0.3 + 0.7 * Math.sqrt(d.get(i, 2));
            double phase = TWO_PI * d.get(i, 4);
            // late pushes puffs out by 15% and enlarges them by 30% as the cloud ages.
            double r = rf * depth * (1.0 + 0.15 * late);
            double wander = 0.1 * rf;
            puffX = hx + dx * r + wander * Mth.sin((float) (t * 0.013 + phase));
            puffY = fy + dy * r * ys + wander * Mth.sin((float) (t * 0.011 + 2.1 * phase));
            puffZ = hz + dz * r + wander * Mth.sin((float) (t * 0.017 + 0.7 * phase));
            puffSize = rf * (0.28 + 0.22 * d.get(i, 3)) * (0.9 + 0.1 * Mth.sin((float) (t * 0.020 + phase)))
                    * (1.0 + 0.3 * late);
            puffDepth = depth;
            puffDx = dx;
            puffDy = dy;
            puffDz = dz;
            puffPhase = phase;
        }

        private void headPuffs(double t, double hx, double fy, double hz, double rf) {
            // Opacity fades in from tick 25 to 140, loses up to 35% late, follows life() and
            // thickens with distance through puffThick.
            float alpha = 0.30f * (float) (smooth(25, 140, t) * (1.0 - 0.35 * smooth(400, 740, t))) * life(t) * puffThick;
            if (alpha <= 0.004f) {
                return;
            }
            float light = light(t);
            fire(0.25f + 0.50f * heat(t));
            float fr = fireR;
            float fg = fireG;
            float fb = fireB;
            double late = smooth(200, 700, t);
            double ys = 1.0 - 0.22 * rise(t);
            for (int i = 0; i < HEAD_PUFFS; i++) {
                float shown = shown(i, puffKeep);
                if (shown <= 0) {
                    continue;
                }
                headPuff(i, t, hx, fy, hz, rf, ys, late);
                // Per-puff brightness between 0.88 and 1.12.
                float shade = 0.88f + 0.24f * headDraws.get(i, 6);
                // Inner and lower puffs take more of the fire's glow.
                float glow = 0.9f * light * Mth.clamp((float) (0.2 + 0.9 * (1 - puffDepth) - 0.3 * puffDy), 0f, 1f);
                smokeColour(0.50f * shade * (0.97f + 0.06f * headDraws.get(i, 5)), 0.45f * shade, 0.40f * shade,
                        puffDx, puffDy, puffDz, glow, fr, fg, fb, 0f);
                // Outer puffs (depth above 0.85) are drawn at 70% opacity.
                puff(puffX, puffY, puffZ, puffSize * puffGrow, smokeR, smokeG, smokeB,
                        alpha * shown * (puffDepth > 0.85 ? 0.7f : 1f), puffSegments, puffPhase, puffPhase * 3.0, t);
            }
        }

        // Fire-coloured puffs over the head, fading as the fireball cools and with distance.
        private void fireBillows(double t, double hx, double fy, double hz, double rf, double seen) {
            // Fades out between ticks 120 and 260 and between 380 and 460 blocks away.
            float a = 0.14f * light(t) * (float) ((1.0 - smooth(120, 260, t)) * (1.0 - smooth(380, 460, seen)));
            if (a <= 0.004f) {
                return;
            }
            float heat = heat(t);
            double ys = 1.0 - 0.22 * rise(t);
            for (int i = 0; i < HEAD_PUFFS; i++) {
                // Uses half the kept fraction, so fewer glowing puffs than smoke puffs share the
                // same positions.
                float shown = shown(i, 0.5f * puffKeep);
                if (shown <= 0) {
                    continue;
                }
                headPuff(i, t, hx, fy, hz, rf, ys, 0.0);
                // Deeper puffs take a hotter ramp colour.
                fire(heat * (float) (0.60 + 0.50 * (1 - puffDepth)) + 0.15f);
                puff(puffX, puffY, puffZ, puffSize * 0.9 * puffGrow, fireR, fireG, fireB, a * shown,
                        puffSegments, puffPhase, puffPhase * 5.0, t);
            }
        }

        private void capPuffs(double t, double hx, double fy, double hz, double rf) {
            // No cap before tick 45.
            if (t < 45) {
                return;
            }
            float alpha = 0.26f * (float) (smooth(45, 120, t) * (1.0 - 0.45 * smooth(350, 740, t))) * life(t) * puffThick;
            if (alpha <= 0.004f) {
                return;
            }
            float light = light(t);
            fire(0.30f + 0.45f * heat(t));
            float fr = fireR;
            float fg = fireG;
            float fb = fireB;
            double major = capMajor(t, rf);
            double minor = capMinor(t, rf);
            double squash = capSquash(t);
            double flat = smooth(300, 760, t);
            double cy = fy - 0.15 * rf;
            Draws d = capDraws;
            for (int i = 0; i < CAP_PUFFS; i++) {
                float shown = shown(i, puffKeep);
                if (shown <= 0) {
                    continue;
                }
                // theta goes around the ring and phi around the tube; phi decreases over time, so
                // the tube rolls.
                float theta = (float) (TWO_PI * d.get(i, 0) + 0.0015 * t * (d.get(i, 5) - 0.5));
                float phi = (float) (TWO_PI * d.get(i, 1) - 0.035 * t);
                // Tube fraction 0.4 to 1.1, so some puffs sit past the tube surface; those beyond
                // 0.9 are drawn at 70% opacity.
                double tubeFrac = 0.4 + 0.7 * d.get(i, 2);
                double phase = TWO_PI * d.get(i, 4);
                double cphi = Mth.cos(phi);
                double sphi = Mth.sin(phi);
                double ct = Mth.cos(theta);
                double st = Mth.sin(theta);
                double tube = minor * tubeFrac;
                double ring = major + tube * cphi;
                double wander = 0.2 * minor;
                double qx = hx + ring * ct + wander * Mth.sin((float) (t * 0.012 + phase));
                double qy = cy + tube * squash * sphi + 0.5 * wander * Mth.sin((float) (t * 0.015 + 1.7 * phase));
                double qz = hz + ring * st + wander * Mth.sin((float) (t * 0.014 + 0.6 * phase));
                double size = minor * (0.45 + 0.40 * d.get(i, 3)) * (1.0 + 0.4 * flat) * puffGrow;
                // The inner, lower side of the ring is lit by the fire.
                float inner = Mth.clamp((float) (0.5 - 0.60 * cphi - 0.40 * sphi), 0f, 1f);
                float shade = 0.88f + 0.24f * d.get(i, 6);
                // Shading uses the torus normal at the puff's angles.
                smokeColour(0.52f * shade, 0.47f * shade, 0.42f * shade, cphi * ct, sphi, cphi * st, light * inner, fr, fg, fb, 0f);
                puff(qx, qy, qz, size, smokeR, smokeG, smokeB, alpha * shown * (tubeFrac > 0.9 ? 0.7f : 1f),
                        puffSegments, phase, phase * 3.0 + 1.0, t);
            }
        }

        // Stem puffs rise from the base to the head in a loop, bending with the drift.
        private void stemPuffs(double t, double base, double top, double rf) {
            // No stem before tick 12.
            if (t < 12) {
                return;
            }
            float alpha = 0.27f * (float) smooth(12, 50, t) * life(t) * puffThick * stemK;
            if (alpha <= 0.004f) {
                return;
            }
            double rs0 = stemRadius(t);
            double fray = smooth(250, 700, t);
            double lean = drift(t);
            float coreHeat = (float) Math.exp(-t / 150);
            // Crater glow on the stem scales with touch / crater, so it vanishes for bursts too
            // high to reach the ground.
            float coreGlow = 0.85f * (float) Math.exp(-t / 100) * (float) (touch / crater);
            float headLight = light(t);
            Draws d = stemDraws;
            for (int i = 0; i < STEM_PUFFS; i++) {
                float shown = shown(i, puffKeep);
                if (shown <= 0) {
                    continue;
                }
                // u cycles from 0 at the base to 1 under the head at 0.0015 to 0.003 per tick, so
                // a puff takes about 333 to 667 ticks to climb.
                double rising = d.get(i, 0) + (0.0015 + 0.0015 * d.get(i, 1)) * t;
                double u = rising - Math.floor(rising);
                float theta = (float) (TWO_PI * d.get(i, 2) + 0.004 * t);
                double radFrac = Math.sqrt(d.get(i, 3));
                double phase = TWO_PI * d.get(i, 5);
                // Wider skirt at the foot, flaring under the head and fraying late.
                double skirt = Math.exp(-7.0 * u);
                // Radius profile: up to 2.5× at the foot from the skirt, up to 1.6× under the
                // head, and widening with height as it frays late.
                double rs = rs0 * (1.0 + 1.5 * skirt) * (1.0 + 0.60 * smooth(0.72, 1.0, u))
                        * (1.0 + 0.6 * fray * u);
                double off = rs * radFrac * 0.7;
                // Bends with drift, more toward the top (u^1.5).
                double bend = lean * u * Math.sqrt(u);
                double c = Mth.cos(theta);
                double sn = Mth.sin(theta);
                double wander = 0.15 * rs;
                double qx = x + windX * bend + c * off + wander * Mth.sin((float) (t * 0.020 + phase));
                double qy = base + u * (top - base);
                double qz = z + windZ * bend + sn * off + wander * Mth.sin((float) (t * 0.017 + 1.3 * phase));
                double size = rs * (0.9 + 0.6 * d.get(i, 4)) * 0.85 * puffGrow;
                // The low stem glows from the crater, the top from the head.
                float below = (float) (1 - u);
                float glow = coreGlow * below * below + 0.5f * headLight * (float) smooth(0.75, 1.0, u);
                fire(0.30f + 0.40f * below * coreHeat + 0.20f * headLight * (float) u);
                float shade = 0.88f + 0.24f * d.get(i, 6);
                // Dustier colour near the foot.
                float dusty = (float) skirt;
                float sr = Mth.lerp(dusty, 0.44f, 0.58f) * shade;
                float sg = Mth.lerp(dusty, 0.39f, 0.51f) * shade;
                float sb = Mth.lerp(dusty, 0.35f, 0.42f) * shade;
                // Normal tilted upward; its horizontal and vertical parts make a unit length.
                smokeColour(sr, sg, sb, c * 0.944, 0.33, sn * 0.944, glow, fireR, fireG, fireB, 0f);
                // Fades in over the first 8% of the climb and out over the last 10%, so puffs
                // wrapping from the top back to the base are invisible.
                float a = alpha * shown
                        * (float) (smooth(0, 0.08, u) * (1.0 - smooth(0.9, 1.0, u)))
                        * (radFrac > 0.8 ? 0.75f : 1f);
                puff(qx, qy, qz, size, smokeR, smokeG, smokeB, a, puffSegments, phase, phase * 3.0 + 2.0, t);
            }
        }

        // Dust skirt spreading around the foot of the stem.
        private void footPuffs(ClientLevel level, double t, double ground) {
            // Limited by the smaller of groundK and stemK, so raised bursts lose the skirt.
            float alpha = 0.20f * (float) (smooth(10, 40, t) * (1.0 - smooth(450, 740, t))) * puffThick * Math.min(groundK, stemK);
            if (alpha <= 0.004f) {
                return;
            }
            double r0 = 0.13 * crater;
            double out = 0.6 + 0.8 * smooth(10, 300, t);
            float glow = 0.42f * (float) Math.exp(-t / 100) * (float) (touch / crater);
            fire(0.35f);
            float fr = fireR;
            float fg = fireG;
            float fb = fireB;
            Draws d = footDraws;
            for (int i = 0; i < FOOT_PUFFS; i++) {
                float shown = shown(i, puffKeep);
                if (shown <= 0) {
                    continue;
                }
                float theta = (float) (TWO_PI * d.get(i, 0) + 0.002 * t * (d.get(i, 4) - 0.5));
                // Spreads outward from 1.2 stem radii as out grows with time.
                double r = r0 * (1.2 + 2.0 * d.get(i, 1) * out);
                double phase = TWO_PI * d.get(i, 3);
                double h = r0 * (0.25 + 0.7 * d.get(i, 2)) * (1.0 + 0.35 * Mth.sin((float) (t * 0.012 + phase)));
                double c = Mth.cos(theta);
                double sn = Mth.sin(theta);
                double qx = x + c * r;
                double qz = z + sn * r;
                // Each puff sits on the terrain below it, with ground as the fallback.
                double qy = groundY(level, qx, qz, ground, crater * 0.6 + 8.0) + h;
                double size = r0 * (0.8 + 0.8 * d.get(i, 3)) * puffGrow;
                float shade = 0.88f + 0.24f * d.get(i, 4);
                smokeColour(0.58f * shade, 0.51f * shade, 0.42f * shade, c * 0.8, 0.6, sn * 0.8, glow * (1f - d.get(i, 1)),
                        fr, fg, fb, 0f);
                puff(qx, qy, qz, size, smokeR, smokeG, smokeB, alpha * shown, puffSegments, phase, phase * 3.0 + 4.0, t);
            }
        }

        // A sparse, pale haze around the cap late in the cloud's life.
        private void hazePuffs(double t, double hx, double fy, double hz, double rf) {
            // Faint, at most 0.06, and only from tick 180.
            float alpha = 0.06f * (float) smooth(180, 420, t) * life(t) * puffThick;
            if (alpha <= 0.004f) {
                return;
            }
            Draws d = hazeDraws;
            double span = capMajor(t, rf) + capMinor(t, rf);
            double spread = 1.0 + 0.3 * smooth(300, 760, t);
            for (int i = 0; i < HAZE_PUFFS; i++) {
                float shown = shown(i, puffKeep);
                if (shown <= 0) {
                    continue;
                }
                // dy from −0.3 to 0.7, so most haze sits around and above the cap.
                double dy = -0.3 + d.get(i, 0);
                float angle = (float) (TWO_PI * d.get(i, 1) + 0.001 * t);
                double flat = Math.sqrt(1 - dy * dy);
                double r = span * (0.5 + 0.6 * d.get(i, 2));
                double c = Mth.cos(angle);
                double sn = Mth.sin(angle);
                double size = span * (0.5 + 0.35 * d.get(i, 3)) * spread * puffGrow;
                float shade = 0.9f + 0.2f * d.get(i, 4);
                smokeColour(0.62f * shade, 0.58f * shade, 0.54f * shade, c * flat, dy, sn * flat, 0f, 0f, 0f, 0f, 0f);
                puff(hx + c * r * flat, fy + dy * span * 0.5, hz + sn * r * flat, size,
                        smokeR, smokeG, smokeB, alpha * shown, puffSegments, angle, d.get(i, 4) * 17.0, t);
            }
        }

        // A ring of white puffs around the stem at the given height, following the stem's bend.
        private void ringPuffs(double t, double ringY, double radius, double tube, float alpha, double base,
                               double top, double turn) {
            // Example for the gap below: radius 50 with 28 puffs and puffKeep 0.5 adds about 13.5
            // to every puff's size.
            float a = alpha * 0.30f * puffThick;
            if (a <= 0.004f) {
                return;
            }
            // Extra size so the ring stays closed when fewer puffs are shown.
            double gap = 3.7699111843077517 * radius / (RING_PUFFS * puffKeep);
            // Height fraction along the stem, so the ring bends with the stem at that height.
            double u = Mth.clamp((ringY - base) / Math.max(1, top - base), 0.0, 1.0);
            double bend = drift(t) * u * Math.sqrt(u);
            double cx = x + windX * bend;
            double cz = z + windZ * bend;
            Draws d = ringDraws;
            for (int i = 0; i < RING_PUFFS; i++) {
                float shown = shown(i, puffKeep);
                if (shown <= 0) {
                    continue;
                }
                // Puffs evenly spaced around the ring with jitter; turn offsets the start, and 0.5
                // puts the second ring's puffs halfway round.
                float theta = (float) (TWO_PI * ((i + d.get(i, 0)) / RING_PUFFS + turn) + 0.002 * t);
                double c = Mth.cos(theta);
                double sn = Mth.sin(theta);
                double rr = radius + tube * (d.get(i, 1) - 0.5) * 1.4;
                double qy = ringY + tube * 0.7 * (d.get(i, 2) - 0.5);
                double size = tube * (1.4 + 0.9 * d.get(i, 3)) * puffGrow + gap;
                smokeColour(0.96f, 0.96f, 0.98f, c * 0.6, 0.8, sn * 0.6, 0f, 0f, 0f, 0f, 0.55f);
                puff(cx + c * rr, qy, cz + sn * rr, size, smokeR, smokeG, smokeB, a * shown,
                        puffSegments, theta, d.get(i, 3) * 23.0, t);
            }
        }

        // Dust puffs along the base surge.
        private void surgePuffs(ClientLevel level, double t, double surge, double wall, float envelope, double seen) {
            // Computes its own kept fraction from the surge's distance instead of the head's,
            // using only the first distance band.
            float kept = 1f - 0.5f * (float) smooth(130, 190, seen);
            float alpha = 0.24f * envelope * (float) Math.pow(kept, -0.4) * (float) (1.0 - smooth(380, 460, seen));
            if (alpha <= 0.004f) {
                return;
            }
            float grow = (float) Math.pow(kept, -0.33);
            Draws d = surgeDraws;
            for (int i = 0; i < SURGE_PUFFS; i++) {
                float shown = shown(i, kept);
                if (shown <= 0) {
                    continue;
                }
                float theta = (float) (TWO_PI * (i + d.get(i, 0)) / SURGE_PUFFS);
                double h = 0.25 + 0.6 * d.get(i, 1);
                // Puffs sit from just inside to just past the surge radius, and higher puffs lean
                // out by 0.3 wall per unit height.
                double r = surge * (0.92 + 0.12 * d.get(i, 2)) + 0.3 * wall * h;
                double c = Mth.cos(theta);
                double sn = Mth.sin(theta);
                double qx = x + c * r;
                double qz = z + sn * r;
                double qy = groundY(level, qx, qz, floor, 10.0 + 0.35 * r) + wall * h;
                double phase = TWO_PI * d.get(i, 3);
                double size = wall * (0.45 + 0.35 * d.get(i, 4)) * grow;
                float shade = 0.9f + 0.2f * d.get(i, 4);
                smokeColour(0.55f * shade, 0.49f * shade, 0.41f * shade, c * 0.9, 0.44, sn * 0.9, 0f, 0f, 0f, 0f, 0f);
                puff(qx, qy, qz, size, smokeR, smokeG, smokeB, alpha * shown, puffSegments, phase, phase * 3.0 + 6.0, t);
            }
        }

        @Override
        void renderGlow(ClientLevel level, float partialTick) {
            double t = time(partialTick);
            Mesh m = MESH;
            double rf = fireRadius(t);
            double hc = headHeight(t, rf);
            double fy = y + hc;
            float heat = heat(t);
            float light = light(t);

            // Fireball, its flare and the glowing stem core, only when the cloud is in view.
            if (mushroom(t, rf, hc)) {
                // ballLod and the puff detail are updated here each frame; renderSmoke updates the
                // detail again for its own pass.
                double drift = drift(t);
                double hx = x + windX * drift;
                double hz = z + windZ * drift;
                double seen = m.distance(hx, fy, hz) - rf;
                int lod = ballLod(seen);
                detail(seen);
                double rise = rise(t);
                // The head flattens vertically by up to 22% as it rises; noise amplitude 0.09.
                fireball(hx, fy, hz, rf, 1.0 - 0.22 * rise, BALL_ROWS[lod], BALL_COLS[lod],
                        heat, light, 0.09f, t, seed);
                fire(0.35f + 0.6f * heat);
                flare(hx, fy, hz, 1.8 * rf, fireR, fireG, fireB, 0.45f * light, lod == 0 ? 24 : 14);
                fireBillows(t, hx, fy, hz, rf, seen);

                // A glowing core up the stem, from below the ground level to under the head.
                if (t >= 10 && t <= 280 && roundK < 1.0) {
                    // Core opacity rises between ticks 10 and 25, decays with a 90-tick constant
                    // and vanishes for fully round bursts.
                    float a = 0.60f * (float) (Math.exp(-t / 90) * smooth(10, 25, t) * (1.0 - roundK));
                    double rs = 0.13 * crater;
                    fire(0.75f);
                    float r0 = fireR;
                    float g0 = fireG;
                    float b0 = fireB;
                    fire(0.40f);
                    // Runs from 6 below the floor to just under the head, hotter at the base,
                    // brightest 15% of the way up.
                    softStreak(x, floor - 6, z, hx, fy - 0.5 * rf, hz, 0.9 * rs, 0.35 * rs,
                            r0, g0, b0, fireR, fireG, fireB, a, 0.15);
                }
            }

            craterGlow(level, t, heat);
        }

        // Glowing crater floor traced on the terrain.
        private void craterGlow(ClientLevel level, double t, float heat) {
            // Fades in over 3 ticks, follows heat and is gone by tick 420.
            double envelope = (0.35 + 0.65 * heat) * (1.0 - smooth(200, 420, t)) * smooth(0, 3, t);
            if (envelope <= 0.01 || touch < 1 || MESH.distance(x, floor, z) > MID + touch) {
                return;
            }
            // Five rings out to 0.9 touch, with 40 or 24 columns depending on distance.
            int cols = MESH.distance(x, floor, z) < NEAR + touch ? 40 : 24;
            int stride = cols + 1;
            // Terrain search range, wider for surface craters.
            double sought = air ? 0.375 * crater + 8 : crater * 0.70 + 8;
            // For air bursts the centre stays at or below the floor.
            double centre = air ? Math.min(groundY(level, x, z, floor, sought), floor) + 0.3
                    : groundY(level, x, z, floor, sought) + 0.3;
            int rows = 5;
            for (int i = 0; i <= rows; i++) {
                // Hotter and brighter toward the centre.
                double f = i / (double) rows;
                double r = f * touch * 0.9;
                fire(0.25f + 0.55f * heat * (float) (1.0 - f * 0.5));
                // Opacity falls as (1 − f)², so the outer ring is fully transparent and the glow
                // has no hard edge. Example: the ring at f 0.6 gets 16% of the centre's.
                float a = 0.55f * (float) ((1.0 - f) * (1.0 - f) * envelope);
                for (int j = 0; j <= cols; j++) {
                    float theta = (float) (TWO_PI * j / cols);
                    double c = Mth.cos(theta);
                    double sn = Mth.sin(theta);
                    double cx = x + c * r;
                    double cz = z + sn * r;
                    // The centre ring is one point repeated; other rings follow the terrain.
                    double cy = i == 0 ? centre
                            : groundY(level, cx, cz, floor, sought) + 0.3;
                    float stir = 0.7f + 0.3f * noise(c * 2 * f + seed, sn * 2 * f, f * 3, t * 0.5);
                    set(i * stride + j, cx, cy, cz, fireR, fireG, fireB, a * stir
                            * nearFade(cx, cy, cz, 3, 20));
                }
            }
            emitGrid(rows, cols);
        }

        @Override
        void renderSmoke(ClientLevel level, float partialTick) {
            double t = time(partialTick);
            Mesh m = MESH;
            double rf = fireRadius(t);
            double hc = headHeight(t, rf);
            double fy = y + hc;
            double rise = rise(t);

            float day = 0.35f + 0.65f * m.day;
            float white = 0.55f + 0.45f * m.day;

            if (mushroom(t, rf, hc)) {
                double drift = drift(t);
                double hx = x + windX * drift;
                double hz = z + windZ * drift;
                detail(m.distance(hx, fy, hz) - rf);
                // Surface bursts sample the ground at the centre; air bursts use the floor.
                double ground = air ? floor : groundY(level, x, z, y, crater * 0.6 + 8);
                double base = ground - 3;
                double top = Math.max(base + 6, fy - 0.3 * rf);
                headPuffs(t, hx, fy, hz, rf);
                capPuffs(t, hx, fy, hz, rf);
                stemPuffs(t, base, top, rf);
                footPuffs(level, t, ground);
                double ys = 1.0 - 0.22 * rise;

                // Two condensation rings around the stem, widening and then fading.
                if (t >= 36 && t <= 300) {
                    // Lower ring at 42% of the cloud height, always at least 15% wider than the
                    // head at that height plus its tube.
                    double grow = smooth(36, 160, t);
                    double ringY = y + 0.42 * height;
                    double tube = rMax * (0.10 + 0.06 * grow);
                    float a = 0.60f * (float) (smooth(36, 60, t) * (1.0 - smooth(150, 300, t)));
                    ringPuffs(t, ringY, Math.max(rMax * (0.35 + 1.30 * grow),
                                    1.15 * headWidth(ringY, fy, rf, ys) + tube),
                            tube, a, base, top, 0.0);
                }
                // Upper ring at 70% of the height, later and thinner, turned half a circle against
                // the lower one.
                if (t >= 50 && t <= 320) {
                    double grow = smooth(50, 180, t);
                    double ringY = y + 0.7 * height;
                    double tube = rMax * (0.06 + 0.04 * grow);
                    float a = 0.5f * (float) (smooth(50, 75, t) * (1.0 - smooth(170, 320, t)));
                    ringPuffs(t, ringY, Math.max(rMax * (0.6 + 1.4 * grow),
                                    1.25 * headWidth(ringY, fy, rf, ys) + tube),
                            tube, a, base, top, 0.5);
                }
                hazePuffs(t, hx, fy, hz, rf);
            }

            // Early condensation dome.
            if (t >= 2 && t <= 44) {
                // Dome radius grows 4.95 blocks per tick up to 1.5 craters; it fades in over ticks
                // 2 to 8 and out over 24 to 44.
                double r = Math.min(1.5 * crater, 4.95 * t);
                float bell = (float) (smooth(2, 8, t) * (1.0 - smooth(24, 44, t)));
                if (air) {
                    if (m.visible(x - r, Math.max(floor, y - r * domeYs) - 4, z - r,
                            x + r, y + r * domeYs, z + r)) {
                        int lod = lod(Math.max(0.0, m.distance(x, y, z) - r));
                        // Air bursts draw the whole ellipsoid, faded below the floor; surface
                        // bursts draw only its upper half.
                        shell(x, y, z, r, domeYs, true, floor,
                                2 * (DOME_ROWS[lod] - 4), DOME_COLS[lod] - 16,
                                0.96f * white, 0.96f * white, 0.98f * white, 0.42f * bell, 0.16f * bell);
                    }
                } else if (m.visible(x - r, y - 4, z - r, x + r, y + r * 0.55, z + r)) {
                    int lod = lod(Math.max(0.0, m.distance(x, y, z) - r));
                    shell(x, y, z, r, 0.55, false, DOME_ROWS[lod] - 4, DOME_COLS[lod] - 16,
                            0.96f * white, 0.96f * white, 0.98f * white, 0.42f * bell, 0.16f * bell);
                }
            }

            // The shock shell, outrunning everything and fading as it nears the reach.
            double shock = shockRadius(t);
            // Example: halfway to the reach, 0.5^0.7 ≈ 0.62; it also fades in over the first 2
            // ticks.
            float shockFade = (float) Math.pow(Math.max(0.0, 1.0 - shock / reach), 0.7)
                    * (float) Math.min(1.0, t / 2.0);
            if (shockFade > 0.01f) {
                if (air) {
                    if (m.visible(x - shock, Math.max(floor, y - shock * shockYs) - 8, z - shock,
                            x + shock, y + shock * shockYs, z + shock)) {
                        int lod = lod(Math.max(0.0, m.distance(x, y, z) - shock));
                        shell(x, y, z, shock, shockYs, true, floor, 2 * DOME_ROWS[lod], DOME_COLS[lod],
                                0.90f * white, 0.92f * white, 0.95f * white,
                                0.42f * shockFade, 0.025f * shockFade);
                    }
                } else if (m.visible(x - shock, y - 8, z - shock, x + shock, y + shock * 0.62, z + shock)) {
                    int lod = lod(Math.max(0.0, m.distance(x, y, z) - shock));
                    shell(x, y, z, shock, 0.62, false, DOME_ROWS[lod], DOME_COLS[lod],
                            0.90f * white, 0.92f * white, 0.95f * white,
                            0.42f * shockFade, 0.025f * shockFade);
                }
            }

            // Dust front where the shock runs along the ground, then the slower base surge.
            double front = groundShock(shock);
            if (shockFade > 0.01f && groundK > 0.01f && front >= 0.5) {
                // Wall height halves by the reach; segments follow the front between 32 and the
                // detail level's count.
                double wall = (5.0 + 7.0 * scale) * (1.0 - 0.5 * shock / reach);
                int lod = lod(Math.max(0.0, m.distance(x, floor, z) - front));
                if (m.visible(x - front - wall, floor - 20, z - front - wall,
                        x + front + wall, floor + 30 + wall, z + front + wall)) {
                    groundFront(level, x, floor, z, front, 10.0 + 8.0 * scale + 0.04 * front, wall,
                            0.4 * wall, Mth.clamp((int) (front * 0.9), 32, FRONT_SEGMENTS[lod]),
                            0.80f * (float) Math.sqrt(Math.max(0.0, 1.0 - shock / reach)) * shockFade * groundK,
                            0.25f, t, seed,
                            0.95f * day, 0.93f * day, 0.88f * day, 0.70f * day, 0.64f * day, 0.56f * day);
                }
            }
            // Surge envelope fades in by tick 12 and out between ticks 260 and 600, scaled by
            // groundK.
            double envelope = smooth(0, 12, t) * (1.0 - smooth(260, 600, t)) * groundK;
            if (envelope > 0.01) {
                double surge = surgeRadius(t);
                double wall = (12.0 + 16.0 * scale) * envelope;
                int lod = lod(Math.max(0.0, m.distance(x, floor, z) - surge));
                if (m.visible(x - surge - wall, floor - 20, z - surge - wall,
                        x + surge + wall, floor + 30 + wall, z + surge + wall)) {
                    groundFront(level, x, floor, z, surge, 0.35 * surge, wall, 0.3 * wall,
                            Mth.clamp((int) (surge * 0.8), 32, Math.min(112, FRONT_SEGMENTS[lod])),
                            0.40f * (float) envelope, 0.45f, t * 0.5, seed + 11.0,
                            0.62f * day, 0.55f * day, 0.47f * day, 0.50f * day, 0.44f * day, 0.38f * day);
                    surgePuffs(level, t, surge, wall, (float) envelope, Math.max(0.0, m.distance(x, floor, z) - surge));
                }
            }
        }

        private static double headWidth(double ringY, double fy, double rf, double ys) {
            // Half-width of the head, an ellipse with vertical radius rf × ys, at height ringY;
            // zero above or below it. Example: at the head's centre it is rf.
            double span = (ringY - fy) / Math.max(1.0, rf * ys);
            return span * span < 1.0 ? rf * Math.sqrt(1.0 - span * span) : 0.0;
        }

        @Override
        void renderTop(ClientLevel level, float partialTick) {
            double t = time(partialTick);
            Mesh m = MESH;

            // A brief bright flare at the head right after detonation.
            if (t < 14) {
                // For the first 14 ticks a white flare at the head whose opacity falls as (1 −
                // t/14)².
                double rf = fireRadius(t);
                double hc = headHeight(t, rf);
                if (mushroom(t, rf, hc)) {
                    double f = 1.0 - t / 14.0;
                    // Dimmed when the player hides lightning flashes.
                    float hidden = Minecraft.getInstance().options.hideLightningFlash().get() ? 0.35f : 1f;
                    flare(x, y + hc, z, rf * 2.6 + 30.0 * scale, 1f, 0.97f, 0.9f, hidden * (float) (f * f), 24);
                }
            }

            // Glowing streaks behind flying debris.
            if (debrisCount > 0 && m.distance(x, y, z) < MID + reach) {
                double ss = Math.sqrt(scale);
                fire(0.85f);
                float hr = fireR;
                float hg = fireG;
                float hb = fireB;
                fire(0.30f);
                for (int i = 0; i < debrisCount; i++) {
                    if (!flying[i]) {
                        continue;
                    }
                    // Interpolates between last and current tick positions.
                    double hx = Mth.lerp(partialTick, ox[i], px[i]);
                    double hy = Mth.lerp(partialTick, oy[i], py[i]);
                    double hz = Mth.lerp(partialTick, oz[i], pz[i]);
                    // Streak from three ticks of travel behind to a little ahead, hottest near the
                    // leading end.
                    softStreak(hx - vx[i] * 3, hy - vy[i] * 3, hz - vz[i] * 3, hx + vx[i] * 0.4,
                            hy + vy[i] * 0.4, hz + vz[i] * 0.4, 0.15, 0.85 * ss,
                            fireR, fireG, fireB, hr, hg, hb, 0.95f, 0.88);
                    if (m.distance(hx, hy, hz) < 320.0) {
                        flare(hx, hy, hz, 1.4 * ss, hr, hg, hb, 0.7f, 8);
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Procedural meshes: puffs, streaks, shells, the fireball surface and ground fronts.
    // ---------------------------------------------------------------------------------------

    private static void set(int i, double x, double y, double z, float r, float g, float b, float a) {
        // Stores lattice point i; callers place row r, column c at r × (cols + 1) + c for
        // emitGrid.
        GX[i] = x;
        GY[i] = y;
        GZ[i] = z;
        GR[i] = r;
        GG[i] = g;
        GB[i] = b;
        GA[i] = a;
    }

    /**
     * One quad per cell in row-major order, skipping cells whose four alphas sum below 0.004 and
     * stopping at the pass's quad cap, so the last cells of a large grid are the ones dropped.
     */
    private static void emitGrid(int rows, int cols) {
        Mesh m = MESH;
        int stride = cols + 1;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                int a = i * stride + j;
                int b = a + 1;
                // Corners run a, right, below-right, below: one loop around the cell.
                int c = a + stride + 1;
                int d = a + stride;
                if (GA[a] + GA[b] + GA[c] + GA[d] < 0.004f) {
                    continue;
                }
                if (!m.room()) {
                    return;
                }
                m.vertex(GX[a], GY[a], GZ[a], GR[a], GG[a], GB[a], GA[a]);
                m.vertex(GX[b], GY[b], GZ[b], GR[b], GG[b], GB[b], GA[b]);
                m.vertex(GX[c], GY[c], GZ[c], GR[c], GG[c], GB[c], GA[c]);
                m.vertex(GX[d], GY[d], GZ[d], GR[d], GG[d], GB[d], GA[d]);
                m.quads++;
            }
        }
    }

    /**
     * Trims the column count so a (rows+1) x (cols+1) grid fits the shared scratch arrays.
     */
    private static int fit(int rows, int cols) {
        // Example: 16 rows with 300 columns need 17 × 301 points, over 4096, so columns become
        // 4096 / 17 − 1 = 239.
        return (rows + 1) * (cols + 1) <= GRID ? cols : GRID / (rows + 1) - 1;
    }

    /**
     * A camera-facing smoke puff with a lumpy outline and a darker, transparent rim.
     */
    private static void puff(double x, double y, double z, double radius, float r, float g, float b,
                             float alpha, int segments, double spin, double seed, double t) {
        // Smoke puffs use a 30% noisy outline and a rim darkened to 82%.
        disc(x, y, z, radius, r, g, b, alpha, segments, spin, seed, t, 0.30, 0.82f, false);
    }

    /**
     * A camera-facing disc built from three rings of quads, fading from the centre to a fully
     * transparent outer edge whose colour is scaled by shadowed. kick adds a noisy, lumpy outline.
     * Discs fade out as the camera comes close or moves past them; emissive discs allow the camera
     * much closer before fading.
     */
    private static void disc(double x, double y, double z, double radius, float r, float g, float b,
                             float alpha, int segments, double spin, double seed, double t,
                             double kick, float shadowed, boolean emissive) {
        // Reads MESH for the camera, so it is only valid during rendering.
        if (alpha <= 0.004f || radius <= 0.05 || !MESH.room()) {
            return;
        }
        Mesh m = MESH;
        double vx = x - m.cx;
        double vy = y - m.cy;
        double vz = z - m.cz;
        double distance = Math.sqrt(vx * vx + vy * vy + vz * vz);
        double along = vx * m.lx + vy * m.ly + vz * m.lz;
        if (emissive) {
            // Emissive discs fade only within 0.05 to 0.20 radii of the camera, or when less than
            // 0.15 radii in front of it.
            alpha *= smoothF((float) (0.05 * radius), (float) (0.20 * radius), (float) distance)
                    * smoothF(0f, (float) (0.15 * radius), (float) along);
        } else {
            // Smoke discs fade as distance drops from 1.4 to 0.6 radii and as their centre comes
            // within 1.2 radii in front of the camera, so the camera can pass through a puff
            // without meeting its flat face.
            alpha *= smoothF((float) (0.6 * radius), (float) (1.4 * radius), (float) distance)
                    * smoothF((float) (0.5 * radius), (float) (1.2 * radius), (float) along);
        }
        if (alpha <= 0.004f || distance < 1e-3) {
            return;
        }
        vx /= distance;
        vy /= distance;
        vz /= distance;
        // Basis perpendicular to the view ray; falls back to the second axis when the first is
        // nearly parallel to it.
        double dot = m.ax * vx + m.ay * vy + m.az * vz;
        // Projects the camera's horizontal side axis onto the plane across the view ray; the cross
        // product below gives the second in-plane axis.
        double ux = m.ax - dot * vx;
        double uy = m.ay - dot * vy;
        double uz = m.az - dot * vz;
        double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
        if (ul < 1e-3) {
            dot = m.bx * vx + m.by * vy + m.bz * vz;
            ux = m.bx - dot * vx;
            uy = m.by - dot * vy;
            uz = m.bz - dot * vz;
            ul = Math.max(1e-6, Math.sqrt(ux * ux + uy * uy + uz * uz));
        }
        ux /= ul;
        uy /= ul;
        uz /= ul;
        double wx = vy * uz - vz * uy;
        double wy = vz * ux - vx * uz;
        double wz = vx * uy - vy * ux;
        // sides + 1 columns, the last repeating the first angle, close the ring; the four rows sit
        // at the centre, 0.4, 0.75 and the full lumpy radius, with alpha 1, 0.72, 0.3 and 0.
        int sides = Math.max(3, segments);
        int stride = sides + 1;
        float rr = r * shadowed;
        float rg = g * shadowed;
        float rb = b * shadowed;
        for (int j = 0; j <= sides; j++) {
            float angle = (float) (spin + TWO_PI * (j % sides) / sides);
            double c = Mth.cos(angle);
            double sn = Mth.sin(angle);
            // Lumpy outline from noise.
            double lump = kick > 0.0 ? 1.0 + kick * noise(c * 1.3 + seed, sn * 1.3, seed * 0.37,
                    t * 0.4) : 1.0;
            double ox = (ux * c + wx * sn) * radius;
            double oy = (uy * c + wy * sn) * radius;
            double oz = (uz * c + wz * sn) * radius;
            // Inner rings follow the lump only partly (40% and 70%), so the outline bulges more
            // than the core.
            double k1 = 0.4 * (1.0 + 0.4 * (lump - 1.0));
            double k2 = 0.75 * (1.0 + 0.7 * (lump - 1.0));
            set(j, x, y, z, r, g, b, alpha);
            set(stride + j, x + ox * k1, y + oy * k1, z + oz * k1, r, g, b, alpha * 0.72f);
            set(2 * stride + j, x + ox * k2, y + oy * k2, z + oz * k2,
                    Mth.lerp(0.5f, r, rr), Mth.lerp(0.5f, g, rg), Mth.lerp(0.5f, b, rb), alpha * 0.3f);
            set(3 * stride + j, x + ox * lump, y + oy * lump, z + oz * lump, rr, rg, rb, 0f);
        }
        emitGrid(3, sides);
    }

    /**
     * Fades geometry in between near and far distance from the camera.
     */
    private static float nearFade(double x, double y, double z, double near, double far) {
        // Rises from 0 at near to 1 at far distance.
        return smoothF((float) near, (float) far, (float) MESH.distance(x, y, z));
    }

    /** A round, evenly coloured glow disc. */
    private static void flare(double x, double y, double z, double radius, float r, float g, float b, float a,
                              int segments) {
        // No lump and no rim darkening, with the emissive fade rules.
        disc(x, y, z, radius, r, g, b, a, segments, 0.0, 0.0, 0.0, 0.0, 1f, true);
    }

    /**
     * A camera-facing ribbon from (x0, y0, z0) to (x1, y1, z1), opaque along its centre line and
     * transparent at its sides.
     */
    private static void streak(double x0, double y0, double z0, double x1, double y1, double z1, double w0,
                               double w1, float r0, float g0, float b0, float a0, float r1, float g1, float b1,
                               float a1) {
        // Returns early when the pass is full or both ends are transparent.
        Mesh m = MESH;
        if (!m.room() || a0 + a1 <= 0.004f) {
            return;
        }
        double dx = x1 - x0;
        double dy = y1 - y0;
        double dz = z1 - z0;
        double mx = (x0 + x1) * 0.5 - m.cx;
        double my = (y0 + y1) * 0.5 - m.cy;
        double mz = (z0 + z1) * 0.5 - m.cz;
        // Side vector: cross product of the streak with the direction from the camera to its
        // middle, so the ribbon widens across the view; when the streak points at the camera it is
        // zero and nothing is drawn.
        double sx = dy * mz - dz * my;
        double sy = dz * mx - dx * mz;
        double sz = dx * my - dy * mx;
        double length = Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (length < 1e-6) {
            return;
        }
        sx /= length;
        sy /= length;
        sz /= length;
        // Two quads share the centre line, each running from the opaque centre out to a
        // transparent edge on one side, w0 wide at the start and w1 at the end.
        m.vertex(x0 + sx * w0, y0 + sy * w0, z0 + sz * w0, r0, g0, b0, 0f);
        m.vertex(x0, y0, z0, r0, g0, b0, a0);
        m.vertex(x1, y1, z1, r1, g1, b1, a1);
        m.vertex(x1 + sx * w1, y1 + sy * w1, z1 + sz * w1, r1, g1, b1, 0f);
        m.vertex(x0, y0, z0, r0, g0, b0, a0);
        m.vertex(x0 - sx * w0, y0 - sy * w0, z0 - sz * w0, r0, g0, b0, 0f);
        m.vertex(x1 - sx * w1, y1 - sy * w1, z1 - sz * w1, r1, g1, b1, 0f);
        m.vertex(x1, y1, z1, r1, g1, b1, a1);
        m.quads += 2;
    }

    /** A streak that is transparent at both ends and strongest at the fraction peak along it. */
    private static void softStreak(double x0, double y0, double z0, double x1, double y1, double z1, double w0,
                                   double w1, float r0, float g0, float b0, float r1, float g1, float b1, float a,
                                   double peak) {
        // Splits the streak at peak into two streaks, one fading in from the start and one fading
        // out to the end. Example: peak 0.85 puts the brightest point 85% of the way along.
        double mx = Mth.lerp(peak, x0, x1);
        double my = Mth.lerp(peak, y0, y1);
        double mz = Mth.lerp(peak, z0, z1);
        double mw = Mth.lerp(peak, w0, w1);
        float mr = Mth.lerp((float) peak, r0, r1);
        float mg = Mth.lerp((float) peak, g0, g1);
        float mb = Mth.lerp((float) peak, b0, b1);
        streak(x0, y0, z0, mx, my, mz, w0, mw, r0, g0, b0, 0f, mr, mg, mb, a);
        streak(mx, my, mz, x1, y1, z1, mw, w1, mr, mg, mb, a, r1, g1, b1, 0f);
    }

    private static void shell(double x, double y, double z, double r, double yScale, boolean whole, int rows,
                              int cols, float cr, float cg, float cb, float rim, float face) {
        // A NaN floor means no floor fade.
        shell(x, y, z, r, yScale, whole, Double.NaN, rows, cols, cr, cg, cb, rim, face);
    }

    /**
     * A thin ellipsoid shell (whole, or its upper half), strongest where seen edge-on (rim) and
     * faint face-on (face). It fades out as the camera nears or enters it; a whole shell is faded
     * below the given floor height unless floor is NaN.
     */
    private static void shell(double x, double y, double z, double r, double yScale, boolean whole, double floor,
                              int rows, int cols, float cr, float cg, float cb, float rim, float face) {
        if (r < 0.5 || rim <= 0.004f) {
            return;
        }
        Mesh m = MESH;
        // ex, ey, ez is the camera in the shell's unit-sphere coordinates; gap approximates its
        // distance outside the surface in blocks, and the shell goes from invisible at the surface
        // to full 16 blocks outside.
        double ex = (m.cx - x) / r;
        double ey = (m.cy - y) / (r * yScale);
        double ez = (m.cz - z) / r;
        double gap = (Math.sqrt(ex * ex + ey * ey + ez * ez) - 1.0) * r;
        float outside = smoothF(0f, 16f, (float) gap);
        rim *= outside;
        face *= outside;
        if (rim <= 0.004f) {
            return;
        }
        // Columns are trimmed so the grid fits the lattice.
        cols = fit(rows, cols);
        double top = whole ? Math.PI : Math.PI / 2;
        double seed = x * 0.13 + z * 0.07;
        int stride = cols + 1;
        for (int i = 0; i <= rows; i++) {
            float phi = (float) (top * i / rows);
            double sp = Mth.sin(phi);
            double cp = Mth.cos(phi);
            // Half shells fade just above the equator; whole shells with a floor fade just above
            // the floor.
            float base = !whole ? smoothF(0f, 0.2f, (float) cp)
                    : Double.isNaN(floor) ? 1f : smoothF(0f, 0.2f, (float) (cp + (y - floor) / (r * yScale)));
            for (int j = 0; j <= cols; j++) {
                float theta = (float) (TWO_PI * j / cols);
                double dx = sp * Mth.cos(theta);
                double dz = sp * Mth.sin(theta);
                double px = x + dx * r;
                double py = y + cp * r * yScale;
                double pz = z + dz * r;
                // Normal of the squashed ellipsoid, with the vertical part divided by yScale.
                double ny = cp / yScale;
                double nl = Math.sqrt(dx * dx + ny * ny + dz * dz) + 1e-9;
                float g = 1f - facing(px, py, pz, dx / nl, ny / nl, dz / nl);
                // Points seen exactly edge-on fade again, so the outline is soft rather than a
                // hard line.
                float edge = 1f - smoothF(0.65f, 0.99f, g);
                // Alpha blends from face to rim by g^1.5, is scaled by noise to between 50% and
                // 100%, and fades within 4 to 18 blocks of the camera.
                float a = (face + (rim - face) * g * Mth.sqrt(g)) * edge * base
                        * (0.75f + 0.25f * noise(dx * 3.0 + seed, cp * 3.0, dz * 3.0, r * 0.3))
                        * nearFade(px, py, pz, 4.0, 18.0);
                set(i * stride + j, px, py, pz, cr, cg, cb, a);
            }
        }
        emitGrid(rows, cols);
    }

    /**
     * The fireball: a latitude/longitude sphere displaced by noise and coloured by the fire ramp,
     * hottest and most opaque where it faces the camera and fading at the silhouette.
     */
    private static void fireball(double x, double y, double z, double r, double sy, int rows, int cols,
                                 float heat, float light, float amp, double t, double seed) {
        // Skips dark or tiny balls.
        if (light <= 0.004f || r <= 0.05) {
            return;
        }
        cols = fit(rows, cols);
        int stride = cols + 1;
        for (int i = 0; i <= rows; i++) {
            // Rows run from pole to pole by latitude, columns by longitude.
            float phi = (float) (Math.PI * i / rows);
            double sp = Mth.sin(phi);
            double cp = Mth.cos(phi);
            for (int j = 0; j <= cols; j++) {
                float theta = (float) (TWO_PI * j / cols);
                double dx = sp * Mth.cos(theta);
                double dz = sp * Mth.sin(theta);
                float n = noise(dx * 2.6 + seed, cp * 2.6, dz * 2.6, t);
                // Radius displaced by amp × noise.
                double rr = r * (1.0 + amp * n);
                double px = x + dx * rr;
                double py = y + cp * rr * sy;
                double pz = z + dz * rr;
                double vx = MESH.cx - px;
                double vy = MESH.cy - py;
                double vz = MESH.cz - pz;
                double vl = Math.sqrt(vx * vx + vy * vy + vz * vz) + 1e-6;
                // f measures how much the undisplaced direction points at the camera, 0 when
                // facing away.
                float f = (float) Math.max(0.0, (dx * vx + cp * vy + dz * vz) / vl);
                // Fire fades at the silhouette, unlike smoke: edge-on you look through it.
                fire(heat * (0.5f + 0.65f * f * Mth.sqrt(f)) + 0.10f * n + 0.05f);
                // Back-facing points get zero alpha, and alpha ramps up over the first 0.3 of f.
                float a = light * (0.25f + 0.75f * f) * smoothF(0f, 0.3f, f);
                set(i * stride + j, px, py, pz, fireR, fireG, fireB, a);
            }
        }
        emitGrid(rows, cols);
    }

    /**
     * A shock front laid on the terrain: a flat band from a trailing ring up to the front ring and
     * slightly beyond, then a ragged wall rising and leaning outward from the front ring.
     */
    private static void groundFront(ClientLevel level, double x, double y, double z, double r, double trail,
                                    double wall, double lean, int n, float alpha, float turbulence,
                                    double t, double seed,
                                    float er, float eg, float eb, float dr, float dg, float db) {
        if (r < 0.5 || alpha <= 0.004f) {
            return;
        }
        // Segments clamped to 8–158 so the n + 1 entries fit the 160-slot ring arrays.
        n = Mth.clamp(n, 8, RING_A.length - 2);
        // The trailing band is at most 10 + 0.1 wall long, and the band reaches 30% of that beyond
        // the front.
        double behind = Math.min(trail, 10.0 + 0.1 * wall);
        double ahead = 0.30 * behind;
        double inner = Math.max(0.5, r - behind);
        double maxDelta = 10.0 + 0.35 * r;
        double near = 2.0;
        double far = 8.0 + 0.25 * wall;
        // Two terrain rings: one at the front, one at the trailing edge.
        sampleRing(level, x, y, z, r, n, maxDelta, RING_A);
        sampleRing(level, x, y, z, inner, n, maxDelta, RING_B);
        float mr = (er + dr) * 0.5f;
        float mg = (eg + dg) * 0.5f;
        float mb = (eb + db) * 0.5f;
        int stride = n + 1;
        // First grid: trailing ring (transparent, dark colour), front ring (peak alpha) and a ring
        // ahead (transparent), all on the sampled terrain.
        for (int j = 0; j <= n; j++) {
            float theta = (float) (TWO_PI * j / n);
            double c = Mth.cos(theta);
            double s = Mth.sin(theta);
            double foot = RING_A[j] + 0.2;
            double fx = x + c * r;
            double fz = z + s * r;
            set(j, x + c * inner, RING_B[j] + 0.25, z + s * inner,
                    dr, dg, db, 0f);
            set(stride + j, fx, foot, fz, er, eg, eb, 0.7f * alpha * nearFade(fx, foot, fz, near, far));
            set(2 * stride + j, x + c * (r + ahead), foot, z + s * (r + ahead), er, eg, eb, 0f);
        }
        emitGrid(2, n);
        // Second grid: the wall, from the front at ground level through a leaning middle row to a
        // transparent top lean blocks out and wall high.
        for (int j = 0; j <= n; j++) {
            float theta = (float) (TWO_PI * j / n);
            double c = Mth.cos(theta);
            double s = Mth.sin(theta);
            double foot = RING_A[j] + 0.2;
            // Per-segment roughness so the leading edge bulges and dips instead of forming a
            // perfect ring.
            float ragged = Math.max(0.2f, 1.0f + turbulence * noise(c * 3.5 + seed, s * 3.5, c - s, t * 1.4));
            double mid = wall * 0.42 * ragged;
            double high = wall * ragged;
            double fx = x + c * r;
            double fz = z + s * r;
            double mx = x + c * (r + lean * 0.4);
            double mz = z + s * (r + lean * 0.4);
            // The wall is more opaque where its outward normal faces the camera.
            float side = smoothF(0f, 0.5f, facing(mx, foot + mid, mz, c, 0, s));
            set(j, fx, foot, fz, er, eg, eb, alpha * (0.60f + 0.40f * side) * nearFade(fx, foot, fz, near, far));
            set(stride + j, mx, foot + mid, mz, mr, mg, mb,
                    alpha * 0.80f * (0.30f + 0.70f * side) * nearFade(mx, foot + mid, mz, near, far));
            set(2 * stride + j, x + c * (r + lean), foot + high, z + s * (r + lean),
                    dr, dg, db, 0f);
        }
        emitGrid(2, n);
    }

    /**
     * A sound waiting to play; delay counts down in onClientTick.
     */
    private static final class LateSound {
        final double x;
        final double y;
        final double z;
        final SoundEvent sound;
        final float loudness;
        final float pitch;
        int delay;

        LateSound(double x, double y, double z, SoundEvent sound, float loudness, float pitch, int delay) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.sound = sound;
            this.loudness = loudness;
            this.pitch = pitch;
            this.delay = delay;
        }
    }

    /**
     * Fixed random draws, k per puff, so every puff keeps its place from frame to frame.
     */
    private static final class Draws {
        /**
         * n × k floats in row-major order; get(i, j) is draw j of puff i.
         */
        private final float[] values;
        private final int k;

        /**
         * Drawn once from RANDOM at construction, so each cataclysm keeps its own fixed pattern.
         */
        Draws(int n, int k) {
            this.k = k;
            values = new float[n * k];
            for (int i = 0; i < values.length; i++) {
                values[i] = RANDOM.nextFloat();
            }
        }

        float get(int i, int j) {
            return values[i * k + j];
        }
    }

    /**
     * Writes camera-relative coloured quads. Vertices beyond the knee are pulled in along their
     * ray toward a ceiling, so far effects stay inside the far plane.
     */
    private static final class Mesh {
        VertexConsumer out;
        /**
         * Camera position, look direction (l), a horizontal axis across the view (a) and b = l ×
         * a, all set once per frame.
         */
        double cx, cy, cz;
        double lx, ly, lz;
        double ax, ay, az;
        double bx, by, bz;
        /**
         * Defaults before the first setup; setup derives knee and ceiling from the far plane.
         */
        double depthFar = 1024;
        double knee = 600;
        double ceiling = 870;
        /**
         * Daylight from the level's sky darkening, clamped to [0, 1].
         */
        float day = 1f;
        Frustum frustum;
        /**
         * Quads written in the current pass and the pass's limit.
         */
        int quads;
        int cap;

        /**
         * Look vector in the platform's convention: yaw 0 looks toward +z and positive pitch looks
         * down.
         */
        void setup(Camera camera, Frustum frustum, float depthFar, float day) {
            Vec3 position = camera.getPosition();
            cx = position.x;
            cy = position.y;
            cz = position.z;
            double yaw = Math.toRadians(camera.getYRot());
            double pitch = Math.toRadians(camera.getXRot());
            lx = -Math.sin(yaw) * Math.cos(pitch);
            ly = -Math.sin(pitch);
            lz = Math.cos(yaw) * Math.cos(pitch);
            // a is perpendicular to the horizontal part of the look vector.
            ax = Math.cos(yaw);
            ay = 0;
            az = Math.sin(yaw);
            bx = ly * az - lz * ay;
            by = lz * ax - lx * az;
            bz = lx * ay - ly * ax;
            this.frustum = frustum;
            // The far plane counts as at least 64; geometry is compressed from 60% of it and never
            // drawn beyond 85%.
            this.depthFar = Math.max(64.0, depthFar);
            knee = 0.6 * this.depthFar;
            ceiling = 0.85 * this.depthFar;
            this.day = Mth.clamp(day, 0f, 1f);
            quads = 0;
        }

        void begin(VertexConsumer consumer, int quadCap) {
            // Starting a pass resets the count but keeps the camera from setup.
            out = consumer;
            quads = 0;
            cap = quadCap;
        }

        boolean room() {
            return quads < cap;
        }

        /**
         * Writes camera-relative float coordinates; points past the knee are scaled along their
         * ray to drawnAt.
         */
        void vertex(double x, double y, double z, float r, float g, float b, float a) {
            double dx = x - cx;
            double dy = y - cy;
            double dz = z - cz;
            double d2 = dx * dx + dy * dy + dz * dz;
            if (d2 > knee * knee) {
                double d = Math.sqrt(d2);
                double s = drawnAt(d) / d;
                dx *= s;
                dy *= s;
                dz *= s;
            }
            out.addVertex((float) dx, (float) dy, (float) dz).setColor(r, g, b, a);
        }

        /**
         * Example with far plane 1024: knee 614.4 and ceiling 870.4, so a point 1000 away is drawn
         * about 813.6 away; the result nears the ceiling but never reaches it.
         */
        double drawnAt(double d) {
            if (d <= knee) {
                return d;
            }
            double span = ceiling - knee;
            return knee + span * (1.0 - Math.exp(-(d - knee) / span));
        }

        double distance(double x, double y, double z) {
            double dx = x - cx;
            double dy = y - cy;
            double dz = z - cz;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }

        /** Frustum test on the box, scaled toward the camera when it reaches past the knee. */
        boolean visible(double x0, double y0, double z0, double x1, double y1, double z1) {
            // Without a frustum everything counts as visible.
            if (frustum == null) {
                return true;
            }
            double hx = (x1 - x0) * 0.5;
            double hy = (y1 - y0) * 0.5;
            double hz = (z1 - z0) * 0.5;
            // far is the distance to the box's farthest possible point; past the knee the box is
            // shrunk toward the camera by knee / far, roughly matching how vertex() pulls geometry
            // in.
            double far = distance(x0 + hx, y0 + hy, z0 + hz) + Math.sqrt(hx * hx + hy * hy + hz * hz);
            double s = far <= knee ? 1.0 : knee / far;
            return frustum.isVisible(new AABB(cx + (x0 - cx) * s, cy + (y0 - cy) * s, cz + (z0 - cz) * s,
                    cx + (x1 - cx) * s, cy + (y1 - cy) * s, cz + (z1 - cz) * s));
        }
    }
}
