/*
 * Turns the boss's effect messages into client-side visuals and runs them over time. handle either
 * fires instant particles, sounds, screen flash and camera shake, or queues a timed Effect object
 * through add. Each client tick merges the queued effects into the live list, ticks them, drops
 * finished ones, spawns ambient particles around nearby guardians and decays the flash and shake.
 * Each frame, at the after-particles stage, the live effects and each nearby guardian's seal,
 * aegis, orbiting worlds and tether are drawn twice through Geo: first uncoloured void geometry,
 * then coloured light on top. The static lists, lance maps and flash and shake values are shared
 * by every method here.
 */
package com.welnorex.divinity.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.welnorex.divinity.entity.PanoptesEntity;
import com.welnorex.divinity.entity.VoidGuardianEntity;
import com.welnorex.divinity.entity.client.VoidGuardianAnim;
import com.welnorex.divinity.entity.client.VoidGuardianModel;
import com.welnorex.divinity.entity.client.VoidGuardianWings;
import com.welnorex.divinity.network.VoidGuardianFxPayload;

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
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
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
 * Client-side effects of the Void Guardian: ticked effect objects, ambient particles,
 * screen flash and camera shake, and the custom world geometry drawn in a void pass
 * (end-portal render type) followed by a light pass (rays render type).
 *
 * <p>Custom geometry lives in {@link Geo}, the transient world-geometry helper.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientVoidGuardianFx {

    /**
     * The private constructor stops this event-subscriber class from being instantiated; every
     * member is static.
     */
    private ClientVoidGuardianFx() {
    }

    /** Dispatches an effect message from the server by its kind. */
    public static void handle(VoidGuardianFxPayload p) {
        // Messages that arrive with no client level loaded are dropped, because every effect needs
        // the level for particles or entity lookups.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // The payload carries two generic vectors and two floats whose meaning depends on the
        // kind. For a blink, a and b are the start and end points; for most charge kinds, f1 is a
        // duration in ticks.
        Vec3 a = p.a();
        Vec3 b = p.b();
        float f1 = p.f1();
        float f2 = p.f2();
        // Durations read from a float are truncated to int and raised to at least 1 tick, because
        // effects divide by them to get progress fractions; a value of 0.7 becomes 1, not 0. Any
        // kind not listed falls to the empty default and is ignored.
        switch (p.kind()) {
            case VoidGuardianFxPayload.KIND_BLINK -> blink(level, p.id(), a, b);
            case VoidGuardianFxPayload.KIND_STRIKE_CHARGE -> add(new ClawCharge(p.id(), Math.max(1, (int) f1)));
            case VoidGuardianFxPayload.KIND_STRIKE_DASH -> strikeDash(level, p.id(), a, b, Math.max(1, (int) f1));
            case VoidGuardianFxPayload.KIND_STRIKE_HIT -> strikeHit(level, a, b);

            // For lances, f2 carries the lance id that later fire and impact messages use to find
            // this same lance, and f1 carries the forming time.
            case VoidGuardianFxPayload.KIND_LANCE_SUMMON ->
                    lanceSummon(level, (int) f2, a, p.id(), p.other(), Math.max(1, (int) f1));
            case VoidGuardianFxPayload.KIND_LANCE_FIRE -> lanceFire(level, (int) f2, a, b, Math.max(1, (int) f1));
            // f1 above 0.5 works as a flag meaning the lance struck something, which selects the
            // larger flare and shell, more shards and the camera shake.
            case VoidGuardianFxPayload.KIND_LANCE_IMPACT -> lanceImpact(level, (int) f2, a, b, f1 > 0.5F);

            // For exile marks, f1 is the circle radius and f2 its duration, the reverse of the
            // order used by lances.
            case VoidGuardianFxPayload.KIND_EXILE_MARK -> exileMark(level, p.id(), a, f1, Math.max(1, (int) f2));
            case VoidGuardianFxPayload.KIND_EXILE_BANISH -> exileBanish(level, a, b);
            case VoidGuardianFxPayload.KIND_EXILE_FIZZLE -> exileFizzle(level, a, f1);

            case VoidGuardianFxPayload.KIND_SEAL -> add(new SanctumSeal(p.id(), a, f1, Math.max(1, (int) f2)));
            case VoidGuardianFxPayload.KIND_NOVA_CHARGE -> add(new CoreCharge(p.id(), Math.max(1, (int) f1)));
            case VoidGuardianFxPayload.KIND_NOVA -> nova(level, a, f1, f2);
            // The neant charge scale in f2 is floored at 1, so a missing or small value gives the
            // base-size ball.
            case VoidGuardianFxPayload.KIND_NEANT_CHARGE ->
                    add(new NeantGather(p.id(), a, Math.max(1, (int) f1), f2 > 1.0F ? f2 : 1.0F));
            case VoidGuardianFxPayload.KIND_NEANT -> neant(level, a, f1, f2);

            case VoidGuardianFxPayload.KIND_DEFLECT -> deflect(level, a, b);
            case VoidGuardianFxPayload.KIND_STUN -> stun(level, p.id(), a);

            case VoidGuardianFxPayload.KIND_AWAKEN -> awaken(level, p.id(), a);
            case VoidGuardianFxPayload.KIND_PHASE -> phase(level, p.id(), (int) f1);
            case VoidGuardianFxPayload.KIND_DEATH -> death(level, a, (int) f1);

            case VoidGuardianFxPayload.KIND_SEAL_REJECT -> sealReject(level, a);
            case VoidGuardianFxPayload.KIND_SEAL_BREAK -> sealBreak(level, a);
            case VoidGuardianFxPayload.KIND_AEGIS_DROP -> aegisDrop(level, a);
            case VoidGuardianFxPayload.KIND_AEGIS_REFORM -> add(new AegisReform(p.id(), a));

            case VoidGuardianFxPayload.KIND_REFLECTION -> add(new Reflection(p.id(), (int) f2, a, b, Math.max(1, (int) f1)));
            // At least three stars are requested so the constellation always closes into a
            // polygon; f2 selects the layout variant passed to the entity's star generator.
            case VoidGuardianFxPayload.KIND_CONSTELLATION -> add(new ConstellationFx(level, a, Math.max(3, (int) f1), (int) f2));
            case VoidGuardianFxPayload.KIND_CONSTELLATION_HIT -> constellationHit(level, a, f1 > 0.5F);
            // The ground and air versions of the horizon and sanctuary effects share one class
            // each and differ only by the trailing boolean.
            case VoidGuardianFxPayload.KIND_HORIZON -> add(new HorizonRings(level, p.id(), a, Math.max(1, (int) f1), Math.max(1, (int) f2), false));
            case VoidGuardianFxPayload.KIND_RIPOSTE -> riposte(level, p.id(), a, Math.max(1, (int) f1));
            case VoidGuardianFxPayload.KIND_SANCTUARY -> add(new Sanctuary(a, f1, Math.max(1, (int) f2), false));
            case VoidGuardianFxPayload.KIND_SHELTER -> shelter(level, a);
            case VoidGuardianFxPayload.KIND_ARRIVE -> add(new Rift(p.id(), a, Math.max(1, (int) f1)));
            case VoidGuardianFxPayload.KIND_DISSOLVE -> add(new Dissolve(p.id(), a, Math.max(1, (int) f1)));
            case VoidGuardianFxPayload.KIND_TETHER_SNAP -> add(new TetherSnap(level, p.other(), a, b));

            case VoidGuardianFxPayload.KIND_HORIZON_AIR ->
                    add(new HorizonRings(level, p.id(), a, Math.max(1, (int) f1), Math.max(1, (int) f2), true));
            case VoidGuardianFxPayload.KIND_SANCTUARY_AIR ->
                    add(new Sanctuary(a, f1, Math.max(1, (int) f2), true));
            default -> {
            }
        }
    }

    // ===== Effect list =====================================================

    private interface Effect {
        /** @return true to remove this effect after this tick. */
        boolean tick(ClientLevel level);

        /**
         * Draws this effect's uncoloured geometry in the void pass. pt is the fraction of the way
         * from the last client tick to the next.
         */
        default void renderVoid(Geo g, float pt) {
        }

        /**
         * Draws coloured light in the second pass. That pass runs after the void pass has been
         * flushed, so the light lands over the void shapes.
         */
        default void renderGlow(Geo g, float pt) {
        }

        /**
         * Called once, just before the effect leaves the list; the lance effects use it to drop
         * their map entry.
         */
        default void onRemoved() {
        }
    }

    /**
     * Live effects, ticked and drawn in insertion order. Only onClientTick changes this list
     * structurally, so effects and handlers can safely call add while it is being iterated.
     */
    private static final List<Effect> EFFECTS = new ArrayList<>();
    /** Effects added while the list is being iterated, appended to it around each tick. */
    private static final List<Effect> ADDED = new ArrayList<>();
    /** Lances still forming, by id. */
    private static final Map<Integer, LanceForm> FORMING = new HashMap<>();
    /** Lances in flight, by id. */
    private static final Map<Integer, LanceFlight> FLYING = new HashMap<>();
    /**
     * One random source shared by every particle scatter, shard direction and stream offset in
     * this class.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    // ----- palette -----------------------------------------------------

    private record Rgba(float r, float g, float b, float a) {
        /**
         * Returns a copy with alpha scaled by factor and clamped to 0..1. Callers can pass
         * strengths above 1, such as Sanctuary's 1.4 closing flare, and the alpha stays at most 1.
         */
        Rgba alpha(float factor) {
            return new Rgba(r, g, b, Mth.clamp(a * factor, 0, 1));
        }
    }

    /**
     * Palette shared by both passes; every colour starts fully opaque and is faded per use through
     * alpha.
     */
    private static final Rgba VIOLET = new Rgba(0.55F, 0.28F, 1.0F, 1.0F);
    private static final Rgba DEEP = new Rgba(0.30F, 0.12F, 0.85F, 1.0F);
    private static final Rgba MAGENTA = new Rgba(0.85F, 0.35F, 1.0F, 1.0F);
    private static final Rgba WHITE = new Rgba(1F, 1F, 1F, 1F);
    private static final Rgba EDGE = new Rgba(0.95F, 0.9F, 1.0F, 1.0F);
    private static final Rgba PALE = new Rgba(0.80F, 0.70F, 1.0F, 1.0F);

    // ----- particle / impulse state --------------------------------------

    private static final DustParticleOptions VOID_DUST =
            new DustParticleOptions(new Vector3f(0.45F, 0.2F, 0.9F), 1.6F);
    /**
     * Smaller gold dust marks the servant-to-lord bond, both in ambient motes and where a tether
     * snaps.
     */
    private static final DustParticleOptions GOLD_DUST =
            new DustParticleOptions(new Vector3f(1F, 0.78F, 0.38F), 0.6F);

    /**
     * Screen flash strength, 0 when idle. addFlash raises it, each client tick decays it, and
     * onRenderGui draws it as a full-screen fill.
     */
    private static float flash;
    /**
     * RGB for the flash fill, held in the low 24 bits; it changes only together with a stronger
     * flash.
     */
    private static int flashColor = 0xF4ECFF;
    /**
     * Camera shake target; addShake raises it and each client tick decays it.
     */
    private static float shake;
    /**
     * The shake value captured at the last tick, before decay. The camera handler reads this one,
     * so every frame within one tick uses the same amplitude.
     */
    private static float shakeNow;

    /**
     * New effects are always queued rather than appended directly, so code running inside a loop
     * over EFFECTS can add them. They join the live list at the next merge in onClientTick.
     */
    private static void add(Effect effect) {
        ADDED.add(effect);
    }

    /**
     * Runs once per client tick, after the game's own tick. Effects advance only here, so their
     * age counters count ticks, and render code interpolates between ticks with the partial tick.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // With no level loaded, all effects, both lance maps and the flash and shake are
            // wiped, so nothing carries over into the next world.
            EFFECTS.clear();
            ADDED.clear();
            FORMING.clear();
            FLYING.clear();
            flash = 0;
            shake = 0;
            return;
        }
        // While the game is paused, effects keep their age, so their drawing freezes
        // mid-animation.
        if (mc.isPaused()) {
            return;
        }

        // Queued effects join before ticking, so an effect added by handle since the last tick
        // also ages on this tick.
        EFFECTS.addAll(ADDED);
        ADDED.clear();
        Iterator<Effect> it = EFFECTS.iterator();
        while (it.hasNext()) {
            Effect effect = it.next();
            // tick returns true when the effect is done. onRemoved runs before the iterator
            // removes it, which lets lances clear their map entries.
            if (effect.tick(level)) {
                effect.onRemoved();
                it.remove();
            }
        }
        // A second merge picks up effects spawned by other effects during the loop above, such as
        // a Reflection adding a Flare, so they are drawn on the next frame instead of one tick
        // later.
        EFFECTS.addAll(ADDED);
        ADDED.clear();

        // Ambient particles for every guardian within viewing distance, and camera
        // star dust for the near, awake ones.
        Entity viewer = mc.getCameraEntity();
        // Guardians are searched in a 96-block box around the camera entity, and only alive ones
        // get ambient particles.
        if (viewer != null) {
            // Records whether a servant guardian has already produced star dust on this tick.
            boolean servantDust = false;
            for (VoidGuardianEntity g : level.getEntitiesOfClass(VoidGuardianEntity.class,
                    viewer.getBoundingBox().inflate(96), Entity::isAlive)) {
                ambient(level, g);
                // Star dust comes only from guardians that are awake and within 40 blocks; 40 * 40
                // is compared against the squared distance.
                if (!g.isDormant() && g.distanceToSqr(viewer) < 40 * 40) {
                    // One dust pass however many servants there are.
                    if (g.servesPanoptes()) {
                        // Later servants skip straight to the next guardian. Non-servant guardians
                        // each call starDust, so two nearby non-servants give twice the dust.
                        if (servantDust) {
                            continue;
                        }
                        servantDust = true;
                    }
                    starDust(level, viewer.getEyePosition());
                }
            }
        }

        // Flash decays geometrically: a flash of 0.8 reads 0.656 after one tick and about 0.11
        // after ten. Below 0.004 it is set to 0 so the overlay stops drawing.
        flash *= 0.82F;
        if (flash < 0.004F) {
            flash = 0;
        }
        // The pre-decay value is stored first. A shake of 0.5 added this tick shows at 0.5 on
        // every frame until the next tick, while shake itself drops to 0.44.
        shakeNow = shake;
        shake *= 0.88F;
        if (shake < 0.003F) {
            shake = 0;
        }
    }

    // ===== Overlays ========================================================

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Pre event) {
        // Flash is clamped to 0..1, and values this close to zero skip drawing entirely.
        float a = Mth.clamp(flash, 0, 1);
        if (a <= 0.003F) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        // Alpha scales to at most 190 out of 255, so even a full flash leaves the world faintly
        // visible; a flash of 0.5 gives alpha 95.
        int alpha = (int) (a * 190);
        // flashColor holds RGB only, so OR-ing in the alpha shifted to the top byte forms the ARGB
        // fill colour.
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), (alpha << 24) | flashColor);
    }

    /**
     * Adds a sine wobble to the camera's pitch, yaw and roll while shake is active, on top of the
     * angles the game already computed.
     */
    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // Shake is capped at 1.6, so the largest request still gives at most 5.76 of base
        // amplitude on the event's angles.
        float s = Math.min(1.6F, shakeNow);
        if (s <= 0.002F) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // Game time plus partial tick gives a smooth clock for the sines. Pitch, yaw and roll use
        // three different frequencies and phases, so the three axes move out of step.
        double t = mc.level.getGameTime() + event.getPartialTick();
        // Each axis takes its own share of the amplitude: at s = 1, pitch swings up to 2.16, yaw
        // 1.08 and roll 1.44.
        float amp = 3.6F * s;
        event.setPitch(event.getPitch() + (float) Math.sin(t * 5.1) * amp * 0.6F);
        event.setYaw(event.getYaw() + (float) Math.sin(t * 3.9 + 1.2) * amp * 0.3F);
        event.setRoll(event.getRoll() + (float) Math.sin(t * 6.4 + 0.4) * amp * 0.4F);
    }

    // ===== World rendering =================================================

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Drawing happens once per frame at the after-particles stage; every other stage returns
        // immediately.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }

        Camera cam = mc.gameRenderer.getMainCamera();
        Vec3 camPos = cam.getPosition();
        // Guardians within 128 blocks of the camera get their seal, aegis, worlds and tether
        // drawn. This box is wider than the 96-block box used for ambient particles.
        List<VoidGuardianEntity> guardians = level.getEntitiesOfClass(VoidGuardianEntity.class,
                new AABB(camPos, camPos).inflate(128), Entity::isAlive);
        // With no effects and no nearby guardians there is nothing to draw, so no buffers are
        // requested.
        if (EFFECTS.isEmpty() && guardians.isEmpty()) {
            return;
        }
        // The partial tick is passed to every draw call so positions and fades interpolate between
        // client ticks.
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // The camera's left and up vectors let Geo build billboards that face the screen.
        Vector3f left = cam.getLeftVector();
        Vector3f up = cam.getUpVector();
        Vec3 left3 = new Vec3(left.x(), left.y(), left.z());
        Vec3 up3 = new Vec3(up.x(), up.y(), up.z());

        // Both passes share the main buffer source. Each pass is flushed with endBatch for its own
        // render type before the next one starts.
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        // Build every tether's points once, so the void and light passes draw the same curve.
        List<List<Vec3>> tethers = new ArrayList<>();
        // Parallel to tethers: entry i is the guardian whose bond produced tethers.get(i), so each
        // tether's strength can be looked up from its guardian.
        List<VoidGuardianEntity> tetheredBy = new ArrayList<>();
        for (VoidGuardianEntity g : guardians) {
            // tetherPoints returns null when there is nothing to draw: the guardian is not a
            // servant or is invisible, the tether has no reach, no lord is found, or the lord is
            // less than a block away.
            List<Vec3> points = tetherPoints(level, g, pt);
            if (points != null) {
                tethers.add(points);
                tetheredBy.add(g);
            }
        }

        // --- Void pass (end-portal render type) ---
        Geo void_ = new Geo(buffers.getBuffer(DivinityRenderTypes.endPortal()), camPos, left3, up3);
        for (Effect effect : EFFECTS) {
            effect.renderVoid(void_, pt);
        }
        for (VoidGuardianEntity g : guardians) {
            renderWorldsVoid(void_, g, pt);
        }
        for (int i = 0; i < tethers.size(); i++) {
            drawBandVoid(void_, tethers.get(i), 0.30, tetherStrength(tetheredBy.get(i), pt));
        }
        // Flushing here, before the light pass opens its buffer, puts all void geometry down first
        // so the glow is drawn over it.
        buffers.endBatch(DivinityRenderTypes.endPortal());

        // --- Light pass (rays render type) ---
        Geo glow = new Geo(buffers.getBuffer(DivinityRenderTypes.rays()), camPos, left3, up3);
        for (Effect effect : EFFECTS) {
            effect.renderGlow(glow, pt);
        }
        for (VoidGuardianEntity g : guardians) {
            // For each guardian the light pass adds the relic seal, the aegis shell and the
            // glowing world orbs with their trails; renderWorldsVoid drew the matching dark orbs
            // above.
            renderSeal(level, glow, g, pt);
            renderAegis(glow, g, pt);
            renderWorldsLight(glow, g, pt);
        }
        for (int i = 0; i < tethers.size(); i++) {
            // The light pass reuses the same tether points as the void pass, so the glowing rims
            // line up with the dark band.
            renderTetherLight(glow, tetheredBy.get(i), tethers.get(i), pt);
        }
        buffers.endBatch(DivinityRenderTypes.rays());
    }

    // ===== Ambience ========================================================

    private static void ambient(ClientLevel level, VoidGuardianEntity g) {
        // Runs each client tick for each nearby guardian. Checks on tickCount thin the spawns: for
        // example, ink motes every second tick and relic motes every tenth.
        Vec3 c = g.position();
        int age = g.tickCount;
        // An invisible guardian emits no ambience at all.
        if (g.isInvisible()) {
            return;
        }

        // Ink and reverse-portal motes sinking around the body.
        if (age % 2 == 0) {
            // Motes start on a random ring 0.6 to 1.5 blocks from the centre and 0.3 to 1.8 blocks
            // up, then sink at 0.03 blocks per tick; one in three is ink.
            double angle = RANDOM.nextDouble() * Math.PI * 2;
            double radius = 0.6 + RANDOM.nextDouble() * 0.9;
            ParticleOptions mote = RANDOM.nextInt(3) == 0
                    ? ParticleTypes.SQUID_INK : ParticleTypes.REVERSE_PORTAL;
            bulk(level, mote,
                    c.x + Math.cos(angle) * radius,
                    c.y + 0.3 + RANDOM.nextDouble() * 1.5,
                    c.z + Math.sin(angle) * radius,
                    0, -0.03, 0);
        }

        // Occasional stars along the wings, one per wing pair.
        int wings = VoidGuardianEntity.wingPairs(g.getPhase());
        // Every third tick, an awake guardian places a star on a random side for each wing pair,
        // 1.5 to 5 blocks out to the side; each later pair sits 1.2 blocks lower.
        if (age % 3 == 0 && !g.isDormant()) {
            for (int i = 0; i < wings; i++) {
                double side = RANDOM.nextBoolean() ? 1 : -1;
                Vec3 p = g.bodyPoint(side * (1.5 + RANDOM.nextDouble() * 3.5), 4.0 + RANDOM.nextDouble() * 4 - i * 1.2, 0.8 + RANDOM.nextDouble() * 1.2);
                bulk(level, ParticleTypes.END_ROD, p.x, p.y, p.z, 0, 0.01, 0);
            }
        }

        // Rising smoke in combat state 3.
        if (g.getCombatState() == VoidGuardianEntity.STATE_STUN && age % 2 == 0) {
            bulk(level, ParticleTypes.LARGE_SMOKE,
                    c.x + spread(1.0), c.y + 4.0 + spread(2.0), c.z + spread(1.0), 0, 0.02, 0);
        }

        // Void dust ringing the base while dormant.
        if (g.isDormant() && age % 6 == 0) {
            double angle = RANDOM.nextDouble() * Math.PI * 2;
            // Every sixth tick while dormant, dust rises from a 3-block ring one block below the
            // guardian's position.
            bulk(level, VOID_DUST, c.x + Math.cos(angle) * 3, c.y - 1.0, c.z + Math.sin(angle) * 3, 0, 0.04, 0);
        }

        // Reverse-portal motes around the relic.
        Vec3 shard = g.getRelic();
        // getRelic may return null, and then no relic motes appear.
        if (shard != null && age % 10 == 0) {
            bulk(level, ParticleTypes.REVERSE_PORTAL,
                    shard.x + spread(1.5), shard.y + spread(1.5), shard.z + spread(1.5), 0, 0, 0);
        }

        // Gold dust along the line from a servant to its lord's heart.
        if (g.servesPanoptes() && age % 3 == 0 && g.getClientTether(1F) > 0.5F) {
            // The gold line appears only once the tether, read at the full tick, is more than half
            // extended, and only if the lord can be found.
            Vec3 lord = heartOf(level, g.lordId(), 1F);
            if (lord != null) {
                // The line starts 4.4 blocks above the guardian's feet and ends at the lord's
                // mid-height, and each mote lands at a random fraction along it.
                Vec3 knee = c.add(0, 4.4, 0);
                Vec3 p = knee.lerp(lord, RANDOM.nextDouble());
                bulk(level, GOLD_DUST,
                        p.x + spread(0.3), p.y + spread(0.3), p.z + spread(0.3), 0, 0.012, 0);
            }
        }
    }

    // ===== Object rendering: the relic seal ================================

    /**
     * Glyph rings around the relic, brighter as the camera nears, and a floor ring under
     * the guardian while its vigil is up.
     */
    private static void renderSeal(ClientLevel level, Geo g, VoidGuardianEntity e, float pt) {
        // An invisible guardian draws neither the relic rings nor the vigil floor ring.
        if (e.isInvisible()) {
            return;
        }
        // Animation time is tickCount plus the partial tick, so the rings spin smoothly between
        // ticks.
        float t = e.tickCount + pt;

        Vec3 relic = e.getRelic();
        if (relic != null) {
            // The relic rings brighten as the camera approaches. The distance term is 1 within 6
            // blocks and 0 beyond 20, so fade runs from 0.3 to 0.8; at 13 blocks the term is 0.5
            // and fade is 0.55.
            double dist = g.camera.distanceTo(relic);
            float fade = 0.3F + 0.5F * (float) Mth.clamp(1.0 - (dist - 6) / 14.0, 0, 1);
            // A slow pulse then scales the fade between 0.7 and 1.0.
            fade *= 0.85F + 0.15F * Mth.sin(t * 0.12F);
            // The two flat glyph rings turn in opposite directions at slightly different speeds.
            drawGlyphRing(g, relic, Geo.UP, 3.3, t * 0.015, 10, EDGE.alpha(0.45F * fade), VIOLET.alpha(0.3F * fade));
            drawGlyphRing(g, relic, Geo.UP, 4.1, -t * 0.011, 14, PALE.alpha(0.3F * fade), DEEP.alpha(0.25F * fade));
            double tilt = t * 0.02;
            // The two tilted rings lean equally out of the horizontal, start 1.3 radians apart and
            // precess as tilt grows with time.
            Vec3 ringA = new Vec3(Math.sin(tilt), 0.55, Math.cos(tilt)).normalize();
            Vec3 ringB = new Vec3(-Math.sin(tilt + 1.3), 0.55, Math.cos(tilt + 1.3)).normalize();
            g.softRing(relic, ringA, 3.7, 0.12, VIOLET.alpha(0.35F * fade), 48);
            g.softRing(relic, ringB, 3.7, 0.12, VIOLET.alpha(0.35F * fade), 48);
            g.flare(relic, 1.2, VIOLET.alpha(0.25F * fade));
        }

        // Vigil is a client value from 0 to 1; at 0.01 or below, the floor ring is skipped.
        float vigil = e.getClientVigil(pt);
        if (vigil <= 0.01F) {
            return;
        }
        Vec3 pos = e.getPosition(pt);
        // The floor ring sits on the first collidable block top found by scanning down from one
        // block under the guardian, raised 0.06 so it rests just above the surface.
        double ground = groundY(level, pos.x, pos.z, pos.y - 1.0) + 0.06;
        Vec3 base = new Vec3(pos.x, ground, pos.z);
        // Ring strength is vigil times a pulse between 0.5 and 1.0.
        float a = vigil * (0.75F + 0.25F * Mth.sin(t * 0.07F));
        drawGlyphRing(g, base, Geo.UP, 3.0, t * 0.008, 8, PALE.alpha(0.35F * a), VIOLET.alpha(0.25F * a));
        g.softRing(base, Geo.UP, 2.2, 0.2, VIOLET.alpha(0.2F * a), 40);
    }

    /**
     * A ring of runes: a soft band around the orbit and, just outside it, one rune per
     * step made of a tangential bar and a short outward stroke.
     */
    private static void drawGlyphRing(Geo g, Vec3 center, Vec3 normal, double radius, double angle,
            int runes, Rgba band, Rgba marks) {
        // The band always uses 64 segments whatever the rune count. basis gives two unit vectors
        // in the ring's plane, so the same math works for tilted normals.
        int segs = 64;
        g.softRing(center, normal, radius, 0.08, band, segs);
        Vec3[] basis = Geo.basis(normal);
        for (int i = 0; i < runes; i++) {
            // Runes are evenly spaced from the starting angle, so animating angle turns the whole
            // ring.
            double a = angle + Math.PI * 2 * i / runes;
            Vec3 outward = basis[0].scale(Math.cos(a)).add(basis[1].scale(Math.sin(a)));
            Vec3 tangent = basis[0].scale(-Math.sin(a)).add(basis[1].scale(Math.cos(a)));
            // Each rune sits 0.3 blocks outside the band's radius.
            Vec3 foot = center.add(outward.scale(radius + 0.3));
            // Each rune: a bar along the ring and a stroke pointing outward.
            double stroke = (i % 2 == 0 ? 0.35 : 0.2);
            // Even runes get a 0.7-long bar and odd runes a 0.4-long one, the half-length being
            // applied in both directions. Every third rune has a 0.4 outward stroke instead of
            // 0.22, so the pattern repeats every six runes.
            g.flatBar(foot.subtract(tangent.scale(stroke)), foot.add(tangent.scale(stroke)), normal, 0.06, marks);
            g.flatBar(foot, foot.add(outward.scale(i % 3 == 0 ? 0.4 : 0.22)), normal, 0.05, marks);
        }
    }

    // ===== Helpers =========================================================

    private static Vec3 camera() {
        // Reads the camera position directly, for one-shot handlers that have no Geo at hand.
        return Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
    }

    private static float near(Vec3 point, double range) {
        // Linear closeness factor, 1 at the camera and 0 at range or beyond; near(p, 24) for a
        // point 12 blocks away gives 0.5. Handlers multiply shake and flash by it.
        return (float) Mth.clamp(1.0 - camera().distanceTo(point) / range, 0, 1);
    }

    private static void addShake(float amount) {
        // Shake requests take the larger value instead of adding, so two hits at 0.5 still shake
        // at 0.5.
        shake = Math.max(shake, amount);
    }

    private static void addFlash(float amount, int color) {
        // A weaker flash is ignored. Only a stronger flash replaces the colour, so a faint flash
        // arriving later cannot tint a bright one still fading.
        if (amount > flash) {
            flash = amount;
            flashColor = color;
        }
    }

    private static void particle(ClientLevel level, ParticleOptions options,
            double x, double y, double z, double vx, double vy, double vz) {
        // Spawns through the level's always-visible path with the force flag set, unlike bulk, for
        // the key bursts of each effect.
        level.addAlwaysVisibleParticle(options, true, x, y, z, vx, vy, vz);
    }

    /** Ordinary particles, subject to the client's particle settings and distance culling. */
    private static void bulk(ClientLevel level, ParticleOptions options,
            double x, double y, double z, double vx, double vy, double vz) {
        level.addParticle(options, x, y, z, vx, vy, vz);
    }

    private static double spread(double range) {
        // Uniform offset in [-range, range); spread(1.5) moves a coordinate up to 1.5 blocks
        // either way.
        return (RANDOM.nextDouble() - 0.5) * 2 * range;
    }

    private static Vec3 randomDirection() {
        // Picks z uniformly in [-1, 1] and a uniform angle around the axis, which spreads
        // directions evenly over the unit sphere. r is the circle radius at that height, so the
        // result always has length 1.
        double z = RANDOM.nextDouble() * 2 - 1;
        double a = RANDOM.nextDouble() * Math.PI * 2;
        double r = Math.sqrt(1 - z * z);
        return new Vec3(Math.cos(a) * r, z, Math.sin(a) * r);
    }

    /**
     * The top of the first colliding block under (x, z), scanning down up to 14 blocks
     * from {@code y0}; {@code y0} itself if none is found.
     */
    private static double groundY(ClientLevel level, double x, double z, double y0) {
        // The scan starts at the block containing y0 itself, so a point inside a solid block
        // returns that block's top. For y0 = 70.3 over a solid block at 68, blocks 70 and 69 are
        // passed and 68 collides, giving 69.0.
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(Mth.floor(x), Mth.floor(y0), Mth.floor(z));
        for (int i = 0; i < 14; i++) {
            if (!level.getBlockState(at).getCollisionShape(level, at).isEmpty()) {
                return at.getY() + 1;
            }
            at.move(0, -1, 0);
        }
        // If 14 blocks in a row have no collision shape, the start height is returned unchanged
        // rather than a ground level.
        return y0;
    }

    private static void sound(ClientLevel level, Vec3 at, SoundEvent event,
            float volume, float pitch) {
        // Plays at the point in the hostile sound category, with no distance delay.
        level.playLocalSound(at.x, at.y, at.z, event, SoundSource.HOSTILE, volume, pitch, false);
    }

    /** Blocks per tick a distant sound travels before it is heard. */
    private static final double SOUND_SPEED = 17.0;

    private static void farBoom(Vec3 at, SoundEvent event, float volume, float pitch) {
        // Only sources more than 40 blocks from the camera get a sound from here, delayed by
        // distance divided by 17 blocks per tick; at 85 blocks the sound waits 5 ticks. Nearer
        // sources get no sound from this method.
        double dist = camera().distanceTo(at);
        if (dist > 40) {
            add(new DelayedSound(at, event, volume, pitch, (int) (dist / SOUND_SPEED)));
        }
    }

    /**
     * A one-shot effect that counts down ticks, plays its sound once and then removes itself; it
     * draws nothing.
     */
    private static final class DelayedSound implements Effect {
        private final Vec3 at;
        private final SoundEvent event;
        private final float volume;
        private final float pitch;
        private int delay;

        private DelayedSound(Vec3 at, SoundEvent event, float volume, float pitch, int delay) {
            this.at = at;
            this.event = event;
            this.volume = volume;
            this.pitch = pitch;
            this.delay = delay;
        }

        @Override
        public boolean tick(ClientLevel level) {
            // The pre-decrement means a delay of 5 plays on the fifth tick, and a delay of 0 or 1
            // plays on the first.
            if (--delay > 0) {
                return false;
            }
            sound(level, at, event, volume, pitch);
            return true;
        }
    }

    private static VoidGuardianEntity guardian(ClientLevel level, int id) {
        // A negative id means no guardian. Dead entities and entities of other types also return
        // null, so callers treat null as the guardian being gone.
        Entity e = id < 0 ? null : level.getEntity(id);
        return e instanceof VoidGuardianEntity g && g.isAlive() ? g : null;
    }

    private static boolean partsFresh(VoidGuardianEntity g) {
        // Part positions recorded on the client count as fresh when written within the last two
        // ticks. Older ones may be stale, so the callers below switch to fixed body offsets.
        return g.clientPartsFrame >= g.tickCount - 2;
    }

    /** Short light bloom: a growing additive sphere with a hot white core. */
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
            // Lives for life ticks; age counts ticks since the flare joined the list.
            return ++age >= life;
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            // f runs from 0 to 1 over the life, and brightness falls with the square of what
            // remains, so at half life it is 0.25. The halo grows from 0.7 to 1.2 times radius
            // while the white core stays at 0.3.
            float f = Mth.clamp((age + partialTick) / life, 0.0F, 1.0F);
            float a = (1.0F - f) * (1.0F - f);
            g.flare(at, radius * (0.7 + 0.5 * f), color.alpha(0.8F * a));
            g.flare(at, radius * 0.3, WHITE.alpha(a));
        }
    }

    /** Expanding additive ring used for impacts and blasts. */
    private static final class ShockShell implements Effect {

        private final Vec3 at;
        private final double radius;
        private final double width;
        private final int life;
        private final Rgba color;
        private int age;

        private ShockShell(Vec3 at, double radius, double width, int life, Rgba color) {
            this.at = at;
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
        public void renderGlow(Geo g, float partialTick) {
            // The ring's radius eases out to full size, its width shrinks to half, and its alpha
            // drops linearly from 0.9 to 0.
            float f = Mth.clamp((age + partialTick) / life, 0.0F, 1.0F);
            g.billboardRing(at, radius * easeOut(f), width * (1.0F - 0.5F * f),
                    color.alpha((1.0F - f) * 0.9F), 40);
        }
    }

    /** Prefer the tracked part positions while fresh; otherwise fall back to body offsets. */
    private static Vec3 rightClaw(VoidGuardianEntity guardian) {
        return partsFresh(guardian) ? guardian.clientRightClaw
                : guardian.bodyPoint(1.8, 2.6, -0.8);
    }

    private static Vec3 leftClaw(VoidGuardianEntity guardian) {
        return partsFresh(guardian) ? guardian.clientLeftClaw
                : guardian.bodyPoint(-1.8, 2.6, -0.8);
    }

    private static Vec3 core(VoidGuardianEntity guardian) {
        return partsFresh(guardian) ? guardian.clientCore
                : guardian.bodyPoint(0.0, 4.4, -0.7);
    }

    private static Vec3 eyes(VoidGuardianEntity guardian) {
        return partsFresh(guardian) ? guardian.clientEyes
                : guardian.bodyPoint(0.0, 6.2, -0.9);
    }

    /**
     * Quadratic ease-out: it rises fast and flattens toward 1, so easeOut(0.5) is 0.75. Input is
     * clamped, so a timer that overshoots stays at 1.
     */
    private static float easeOut(float f) {
        f = Mth.clamp(f, 0.0F, 1.0F);
        return 1.0F - (1.0F - f) * (1.0F - f);
    }

    /** Burst of portal and end-rod particles flying out from the given point. */
    private static void voidBurst(ClientLevel level, Vec3 at, double size, int count) {
        // Each particle gets a random direction and a speed of 0.25 to 0.7 times size; every third
        // one also sends an end rod at 70 percent of that speed.
        for (int i = 0; i < count; i++) {
            Vec3 d = randomDirection();
            double speed = (0.25 + RANDOM.nextDouble() * 0.45) * size;
            particle(level, ParticleTypes.REVERSE_PORTAL, at.x, at.y, at.z,
                    d.x * speed, d.y * speed, d.z * speed);
            if (i % 3 == 0) {
                particle(level, ParticleTypes.END_ROD, at.x, at.y, at.z,
                        d.x * speed * 0.7, d.y * speed * 0.7, d.z * speed * 0.7);
            }
        }
    }

    // ===== BLINK (from old position to new one) =====

    private static void blink(ClientLevel level, int id, Vec3 from, Vec3 to) {
        // The guardian, if still loaded, starts its own client blink state; the visuals below play
        // either way.
        VoidGuardianEntity guardian = guardian(level, id);
        if (guardian != null) {
            guardian.startClientBlink();
        }
        // Both points are raised 3.6 blocks, the same lift the Reflection ghost uses for its
        // centre.
        Vec3 a = from.add(0.0, 3.6, 0.0);
        Vec3 b = to.add(0.0, 3.6, 0.0);
        add(new VoidStep(a, b));
        for (int i = 0; i < 40; i++) {
            Vec3 d = randomDirection();
            // Particles start on a 2.5-block sphere around the departure point and move inward 18
            // percent of their offset per tick, so they converge on it.
            Vec3 p = a.add(d.scale(2.5));
            Vec3 v = a.subtract(p).scale(0.18);
            particle(level, ParticleTypes.REVERSE_PORTAL, p.x, p.y, p.z, v.x, v.y, v.z);
            bulk(level, ParticleTypes.SQUID_INK, a.x + spread(1.0), a.y + spread(3.0), a.z + spread(1.0),
                    0.0, 0.0, 0.0);
        }
        voidBurst(level, b, 1.4, 40);
        // Shake is at most 0.25 at the arrival point and falls to zero 24 blocks away.
        addShake(near(b, 24.0) * 0.25F);
    }

    // ===== STRIKE =====

    private static void strikeDash(ClientLevel level, int id, Vec3 from, Vec3 to, int ticks) {
        // The tear effect follows the claw itself; the ink here only lines the straight path
        // between from and to.
        add(new ClawTear(id, from, to, ticks));
        Vec3 dir = to.subtract(from);
        // A zero-length dash skips the ink, because normalize would have no direction to give.
        if (dir.lengthSqr() > 1.0E-4) {
            dir = dir.normalize();
            for (int i = 0; i < 24; i++) {
                Vec3 p = from.add(dir.scale(RANDOM.nextDouble() * from.distanceTo(to)))
                        .add(spread(1.5), spread(2.5), spread(1.5));
                bulk(level, ParticleTypes.SQUID_INK, p.x, p.y, p.z,
                        dir.x * 0.4, dir.y * 0.4, dir.z * 0.4);
            }
        }
        particle(level, ParticleTypes.GUST, from.x, from.y, from.z, 0.0, 0.0, 0.0);
    }

    private static void strikeHit(ClientLevel level, Vec3 at, Vec3 dir) {
        // The cross, flare and shell all centre on the hit point. The flash fires only when the
        // camera is within 3 blocks, so it reads as a hit on the viewer.
        add(new SlashCross(at, dir));
        add(new Flare(at, 3.5, 10, VIOLET));
        add(new ShockShell(at, 4.5, 0.6, 10, EDGE));
        particle(level, ParticleTypes.SWEEP_ATTACK, at.x, at.y, at.z, 0.0, 0.0, 0.0);
        particle(level, ParticleTypes.FLASH, at.x, at.y, at.z, 0.0, 0.0, 0.0);
        for (int i = 0; i < 40; i++) {
            // Sparks lean along dir because 0.8 of it is added to each random unit direction.
            Vec3 d = randomDirection().add(dir.scale(0.8));
            particle(level, i % 2 == 0 ? ParticleTypes.CRIT : ParticleTypes.REVERSE_PORTAL,
                    at.x, at.y, at.z, d.x * 0.6, d.y * 0.6, d.z * 0.6);
            if (i % 3 == 0) {
                bulk(level, ParticleTypes.SQUID_INK, at.x, at.y, at.z, d.x * 0.3, d.y * 0.3, d.z * 0.3);
            }
        }
        addShake(near(at, 30.0) * 0.7F);
        if (camera().distanceTo(at) < 3.0) {
            addFlash(0.35F, 0x9A6BFF);
        }
    }

    // ===== LANCE =====

    private static void lanceSummon(ClientLevel level, int lanceId, Vec3 at,
                                    int guardianId, int targetId, int ticks) {
        // The form is stored both in FORMING, so lanceFire can find it by id, and in the effect
        // list, which ticks and draws it.
        LanceForm form = new LanceForm(lanceId, at, guardianId, targetId, ticks);
        FORMING.put(lanceId, form);
        add(form);
        // Particles drawn inward toward the forming lance
        for (int i = 0; i < 10; i++) {
            Vec3 d = randomDirection();
            Vec3 p = at.add(d.scale(1.6));
            Vec3 v = at.subtract(p).scale(0.15);
            particle(level, ParticleTypes.END_ROD, p.x, p.y, p.z, v.x, v.y, v.z);
        }
    }

    private static void lanceFire(ClientLevel level, int lanceId, Vec3 from, Vec3 velocity, int life) {
        // Marking the form done ends it on its next tick; its onRemoved then finds the map entry
        // already gone.
        LanceForm form = FORMING.remove(lanceId);
        if (form != null) {
            form.done = true;
        }
        LanceFlight flight = new LanceFlight(lanceId, from, velocity, life);
        // A reused id replaces any earlier flight in the map. The older flight's onRemoved uses
        // the two-argument remove, so it cannot drop the newer one.
        FLYING.put(lanceId, flight);
        add(flight);
        add(new Flare(from, 1.8, 6, EDGE));
        add(new ShockShell(from, 1.6, 0.3, 6, VIOLET));
    }

    private static void lanceImpact(ClientLevel level, int lanceId, Vec3 at, Vec3 dir, boolean struck) {
        // The impact looks up the flight by id; if the flight has already expired, only the impact
        // visuals play.
        LanceFlight flight = FLYING.remove(lanceId);
        if (flight != null) {
            flight.done = true;
        }
        add(new Flare(at, struck ? 3.0 : 2.2, 10, VIOLET));
        add(new ShockShell(at, struck ? 3.0 : 2.0, 0.35, 8, EDGE));
        add(new Shatter(at, dir, struck ? 9 : 6));
        // A struck impact throws 30 sparks and a miss 18, all pushed back against dir.
        for (int i = 0; i < (struck ? 30 : 18); i++) {
            Vec3 d = randomDirection().subtract(dir.scale(0.6));
            particle(level, i % 2 == 0 ? ParticleTypes.END_ROD : ParticleTypes.REVERSE_PORTAL,
                    at.x, at.y, at.z, d.x * 0.35, d.y * 0.35, d.z * 0.35);
        }
        if (struck) {
            addShake(near(at, 20.0) * 0.45F);
        }
    }

    // ===== EXILE =====

    private static void exileMark(ClientLevel level, int guardianId, Vec3 center, float radius, int ticks) {
        // The ground scan starts half a block above the centre. If ground lies within 2.5 blocks,
        // the sigil sits 0.05 above it; otherwise it floats at the given centre.
        double ground = groundY(level, center.x, center.z, center.y + 0.5);
        Vec3 base = Math.abs(ground - center.y) < 2.5 ? new Vec3(center.x, ground + 0.05, center.z) : center;
        add(new ExileSigil(guardianId, base, radius, ticks));
    }

    private static void exileBanish(ClientLevel level, Vec3 from, Vec3 to) {
        // Close any sigil around the spot the victim was taken from
        for (Effect effect : EFFECTS) {
            // Any live sigil whose centre lies within its own radius plus 1.5 blocks, measured
            // horizontally, closes with the banish beam.
            if (effect instanceof ExileSigil sigil
                    && horizontal(sigil.center, from) < sigil.radius + 1.5) {
                sigil.close(true);
            }
        }
        add(new Banishment(from, to));
        voidBurst(level, from.add(0.0, 1.0, 0.0), 1.2, 30);
        voidBurst(level, to.add(0.0, 1.0, 0.0), 1.0, 30);
        // Ink trail at the vacated spot
        for (int i = 0; i < 30; i++) {
            bulk(level, ParticleTypes.SQUID_INK, from.x + spread(1.0), from.y + RANDOM.nextDouble() * 3.0,
                    from.z + spread(1.0), 0.0, 0.05, 0.0);
        }
        // A viewer within 4 blocks of the destination gets the dark flash and a 0.6 shake. The
        // distance-based request below can only raise that, since shake keeps the larger value.
        if (camera().distanceTo(to) < 4.0) {
            addFlash(0.7F, 0x2A0A55);
            addShake(0.6F);
        }
        addShake(near(from, 20.0) * 0.3F);
    }

    private static void exileFizzle(ClientLevel level, Vec3 center, float radius) {
        for (Effect effect : EFFECTS) {
            // Matching here uses the fizzle's radius plus 1.5 rather than each sigil's own radius;
            // matched sigils close without the beam and shatter upward.
            if (effect instanceof ExileSigil sigil
                    && horizontal(sigil.center, center) < radius + 1.5) {
                sigil.close(false);
                add(new Shatter(sigil.center.add(0.0, 0.1, 0.0), Geo.UP, 10));
            }
        }
        for (int i = 0; i < 24; i++) {
            double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            // The rods start on the circle's rim and drift outward and upward.
            particle(level, ParticleTypes.END_ROD, center.x + Math.cos(angle) * radius, center.y + 0.2,
                    center.z + Math.sin(angle) * radius, Math.cos(angle) * 0.12, 0.08, Math.sin(angle) * 0.12);
        }
    }

    // ===== NOVA =====

    private static void nova(ClientLevel level, Vec3 center, float radius, float speed) {
        // Every live core charge is ended, not only one from this guardian, because the nova kind
        // passes no guardian id to this method.
        for (Effect effect : EFFECTS) {
            if (effect instanceof CoreCharge charge) {
                charge.done = true;
            }
        }
        add(new NovaWave(center, radius, speed));
        add(new Flare(center, 7.0, 12, EDGE));
        particle(level, ParticleTypes.FLASH, center.x, center.y, center.z, 0.0, 0.0, 0.0);
        particle(level, ParticleTypes.GUST_EMITTER_LARGE, center.x, center.y, center.z, 0.0, 0.0, 0.0);
        particle(level, ParticleTypes.SONIC_BOOM, center.x, center.y, center.z, 0.0, 0.0, 0.0);
        // Eighty sparks leave at 0.9 to 1.7 blocks per tick; one in three is an end rod.
        for (int i = 0; i < 80; i++) {
            Vec3 d = randomDirection();
            double v = 0.9 + RANDOM.nextDouble() * 0.8;
            particle(level, i % 3 == 0 ? ParticleTypes.END_ROD : ParticleTypes.REVERSE_PORTAL,
                    center.x, center.y, center.z, d.x * v, d.y * v, d.z * v);
        }
        addShake(near(center, 40.0) * 0.9F);
        addFlash(near(center, 25.0) * 0.35F, 0xD9C4FF);
        // The boom plays only when the camera is more than 40 blocks away, after a travel delay.
        farBoom(center, SoundEvents.WARDEN_SONIC_BOOM, 6.0F, 0.7F);
    }

    // ===== NEANT =====

    private static void neant(ClientLevel level, Vec3 center, float radius, float speed) {
        // Releases every gathering ball. A released gather removes itself on its next tick,
        // handing over to the burst.
        for (Effect effect : EFFECTS) {
            if (effect instanceof NeantGather gather) {
                gather.released = true;
            }
        }
        add(new NeantBurst(level, center, radius, speed));
        add(new Flare(center, 14.0, 16, EDGE));
        particle(level, ParticleTypes.EXPLOSION_EMITTER, center.x, center.y, center.z, 0.0, 0.0, 0.0);
        particle(level, ParticleTypes.FLASH, center.x, center.y, center.z, 0.0, 0.0, 0.0);
        for (int i = 0; i < 160; i++) {
            Vec3 d = randomDirection();
            double v = 1.0 + RANDOM.nextDouble() * 1.4;
            particle(level, i % 2 == 0 ? ParticleTypes.REVERSE_PORTAL : ParticleTypes.END_ROD,
                    center.x, center.y, center.z, d.x * v, d.y * v, d.z * v);
            if (i % 4 == 0) {
                bulk(level, ParticleTypes.SQUID_INK, center.x, center.y, center.z,
                        d.x * v * 0.5, d.y * v * 0.5, d.z * v * 0.5);
            }
        }
        // A shake of 1.5 is the largest that any handler here requests; the camera handler caps
        // shake at 1.6 anyway.
        addShake(near(center, 60.0) * 1.5F);
        addFlash(near(center, 40.0) * 0.8F, 0xF2E8FF);
        farBoom(center, SoundEvents.GENERIC_EXPLODE.value(), 8.0F, 0.45F);
    }

    // ===== DEFLECTION =====

    private static void deflect(ClientLevel level, Vec3 at, Vec3 normal) {
        // The hex faces along normal, and the sparks lean outward because 1.2 times the normal is
        // added to their direction.
        add(new GuardHex(at, normal));
        for (int i = 0; i < 10; i++) {
            Vec3 d = randomDirection().add(normal.scale(1.2));
            particle(level, ParticleTypes.ENCHANTED_HIT, at.x, at.y, at.z,
                    d.x * 0.3, d.y * 0.3, d.z * 0.3);
        }
    }

    // ===== STUN =====

    private static void stun(ClientLevel level, int guardianId, Vec3 chest) {
        // The shard direction is random. StunStars then follows the head until the stun state
        // ends.
        add(new Flare(chest, 6.0, 12, EDGE));
        add(new ShockShell(chest, 7.0, 0.8, 12, VIOLET));
        add(new Shatter(chest, randomDirection(), 16));
        add(new StunStars(guardianId));
        for (int i = 0; i < 70; i++) {
            Vec3 d = randomDirection();
            double v = 0.4 + RANDOM.nextDouble() * 0.6;
            particle(level, i % 2 == 0 ? ParticleTypes.ENCHANTED_HIT : ParticleTypes.END_ROD,
                    chest.x, chest.y, chest.z, d.x * v, d.y * v, d.z * v);
        }
        addShake(near(chest, 30.0) * 0.8F);
    }

    // ===== AWAKENING =====

    private static void awaken(ClientLevel level, int guardianId, Vec3 chest) {
        // The Awakening effect times the roar. Here only dust rises, from a 2 to 6 block ring four
        // blocks below the chest.
        add(new Awakening(guardianId));
        for (int i = 0; i < 40; i++) {
            double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            double r = 2.0 + RANDOM.nextDouble() * 4.0;
            particle(level, VOID_DUST, chest.x + Math.cos(angle) * r, chest.y - 4.0, chest.z + Math.sin(angle) * r,
                    0.0, 0.12, 0.0);
        }
    }

    // ===== PHASE SHIFT =====

    private static void phase(ClientLevel level, int guardianId, int phase) {
        // Nothing plays when the guardian is no longer loaded, because the burst is placed on its
        // body.
        VoidGuardianEntity guardian = guardian(level, guardianId);
        if (guardian == null) {
            return;
        }
        // Burst from the guardian's back, spreading out to either side
        Vec3 back = guardian.bodyPoint(0.0, 4.6, 0.9);
        // A higher phase gives a bigger flare and shell: phase 2 gives radii 7 and 12.
        add(new Flare(back, 5.0 + phase, 14, VIOLET));
        add(new ShockShell(back, 8.0 + phase * 2.0, 0.8, 14, EDGE));
        for (int i = 0; i < 60; i++) {
            Vec3 d = randomDirection();
            // Each velocity is a point 0.8 blocks to one side of the body minus the body position,
            // so sparks spray sideways relative to the guardian's facing. The random direction
            // only picks the side and the lift.
            double side = d.x >= 0.0 ? 1.0 : -1.0;
            Vec3 v = guardian.bodyPoint(side * 0.8, 0.4 + Math.abs(d.y) * 0.6, 0.4).subtract(guardian.position());
            particle(level, i % 2 == 0 ? ParticleTypes.END_ROD : ParticleTypes.REVERSE_PORTAL,
                    back.x, back.y, back.z, v.x * 0.5, v.y * 0.5, v.z * 0.5);
        }
        addShake(near(back, 40.0) * 0.6F);
    }

    // ===== DEATH =====

    private static void death(ClientLevel level, Vec3 center, int phase) {
        // Unmaking handles the shards, pillar and rings; this method adds only the instant flash,
        // shake and distant sound.
        add(new Unmaking(level, center, phase));
        particle(level, ParticleTypes.FLASH, center.x, center.y, center.z, 0.0, 0.0, 0.0);
        addFlash(near(center, 50.0) * 0.9F, 0xFFFFFF);
        addShake(near(center, 60.0) * 1.3F);
        farBoom(center, SoundEvents.WITHER_DEATH, 6.0F, 0.5F);
    }

    // ===== THE SEAL =====

    private static void sealReject(ClientLevel level, Vec3 relic) {
        // A rejected attempt draws a short pulse plus sparks on a 2.5-block shell that drift
        // slowly outward.
        add(new SealPulse(relic, false));
        for (int i = 0; i < 16; i++) {
            Vec3 d = randomDirection();
            particle(level, ParticleTypes.ENCHANTED_HIT, relic.x + d.x * 2.5, relic.y + d.y * 2.5,
                    relic.z + d.z * 2.5, d.x * 0.1, d.y * 0.1, d.z * 0.1);
        }
    }

    private static void sealBreak(ClientLevel level, Vec3 relic) {
        // A break draws the long pulse, a burst of upward-biased shards and 60 rods on a 3.5-block
        // shell.
        add(new SealPulse(relic, true));
        add(new Shatter(relic, Geo.UP, 24));
        add(new Flare(relic, 6.0, 20, EDGE));
        for (int i = 0; i < 60; i++) {
            Vec3 d = randomDirection();
            particle(level, ParticleTypes.END_ROD, relic.x + d.x * 3.5, relic.y + d.y * 3.5,
                    relic.z + d.z * 3.5, d.x * 0.25, d.y * 0.25, d.z * 0.25);
        }
    }

// ===== AEGIS =====

    /** Fibonacci-sphere directions for the aegis's hexagon field. */
    private static final Vec3[] CELLS = fibonacciSphere(46);
    /**
     * Radius of the aegis shell before the riposte squeeze; AegisReform's cells also contract to
     * 4.5.
     */
    private static final double AEGIS_RADIUS = 4.5;

    private static Vec3[] fibonacciSphere(int n) {
        Vec3[] points = new Vec3[n];
        // Points go from near the top pole to near the bottom in equal height steps, each turned
        // by the golden angle, which spreads them evenly over the sphere. For n = 46, the first y
        // is 1 - 1/46, about 0.978, and the last about -0.978.
        double golden = Math.PI * (3.0 - Math.sqrt(5.0));
        for (int i = 0; i < n; i++) {
            double y = 1.0 - (i + 0.5) * 2.0 / n;
            double r = Math.sqrt(1.0 - y * y);
            double a = golden * i;
            points[i] = new Vec3(Math.cos(a) * r, y, Math.sin(a) * r);
        }
        return points;
    }

    private static Vec3 aegisCenter(VoidGuardianEntity guardian, float partialTick) {
        // The aegis centre is 3.9 blocks above the interpolated position, plus the client hover
        // offset.
        return guardian.getPosition(partialTick).add(0.0, 3.9 + guardian.clientHover, 0.0);
    }

    /** The aegis: a spinning sphere of pale hexagon cells that tightens on riposte. */
    private static void renderAegis(Geo g, VoidGuardianEntity guardian, float partialTick) {
        // Strength is the client aegis value times presence, so a servant's shell fades with its
        // blink or dissolve.
        float k = guardian.getClientAegis(partialTick) * presence(guardian, partialTick);
        if (k <= 0.01F || guardian.isInvisible()) {
            return;
        }
        float riposte = guardian.getClientRiposte(partialTick);
        float time = guardian.tickCount + partialTick;
        Vec3 center = aegisCenter(guardian, partialTick);
        // At full riposte the shell shrinks 8 percent, from 4.5 to 4.14, and brightness rises to
        // 3.2 times, before the pulse between 0.7 and 1.0 is applied.
        double radius = AEGIS_RADIUS * (1.0 - 0.08 * riposte);
        float bright = k * (1.0F + 2.2F * riposte) * (0.85F + 0.15F * Mth.sin(time * 0.15F));
        // The spin angle grows 0.008 radians per tick and is applied as a rotation about Y to
        // every cell normal.
        double spin = time * 0.008;
        double cos = Math.cos(spin);
        double sin = Math.sin(spin);
        Vec3 toCamera = g.camera.subtract(center).normalize();
        for (Vec3 cell : CELLS) {
            // Slow spin around Y
            Vec3 n = new Vec3(cell.x * cos - cell.z * sin, cell.y, cell.x * sin + cell.z * cos);
            // Cells seen edge-on glow brightest; cells facing toward or away from the camera fade
            double facing = Math.abs(n.dot(toCamera));
            float edge = (float) (0.3 + 0.7 * (1.0 - facing));
            Vec3 c = center.add(n.scale(radius));
            Vec3[] b = Geo.basis(n);
            // Each cell is a hexagon with corner radius 0.62 in the plane tangent to the shell.
            // The loop visits seven corners so the last closes back on the first.
            double hex = 0.62;
            Vec3 prev = null;
            for (int i = 0; i <= 6; i++) {
                double a = i * Math.PI / 3.0;
                Vec3 p = c.add(b[0].scale(Math.cos(a) * hex)).add(b[1].scale(Math.sin(a) * hex));
                if (prev != null) {
                    g.flatBar(prev, p, n, 0.035, PALE.alpha(0.22F * bright * edge));
                }
                prev = p;
            }
        }
        // Faint outer halo shell
        g.billboardRing(center, radius, 0.3, EDGE.alpha(0.4F * bright), 64);
        g.billboardRing(center, radius * 0.94, 1.2, VIOLET.alpha(0.12F * bright), 48);
        // The inner flare draws only while a riposte is active.
        if (riposte > 0.0F) {
            g.flare(center, radius * 0.6, VIOLET.alpha(0.25F * riposte));
        }
    }

	/**
	 * Position of one of the three aegis worlds: small void-spheres on tilted,
	 * non-coplanar orbits around the aegis centre.
	 */
	private static Vec3 world(VoidGuardianEntity guardian, int i, float partialTick, double back) {
		// Sample `back` ticks behind now, so the trail lags the orb properly
		float t = guardian.tickCount + partialTick - (float) back;
		// Orbit and speed read the aegis value at the current partial tick even when sampling back
		// in time, so the trail shares the orb's current radius.
		float k = guardian.getClientAegis(partialTick);
		boolean resting = guardian.isDormant();
		// Circling out wider and spinning up as the shell comes apart; tightening back in on rest.
		double orbit = (resting ? 2.4 : 3.1) + (1.0 - k) * (resting ? 0.0 : 3.5);
		// Awake orbits run from 3.1 blocks at full aegis out to 6.6 at none, and awake worlds turn
		// at 0.045, 0.055 and 0.065 radians per tick. Resting worlds stay at 2.4 and turn at
		// 0.012.
		double speed = resting ? 0.012 : 0.045 + 0.01 * i;
		// The three worlds start a third of a turn apart.
		double a = t * speed + i * Math.PI * 2.0 / 3.0;
		// Each world on its own tilted orbit.
		double tilt = 0.5 + i * 0.45;
		double tiltYaw = i * 2.1;
		Vec3 flat = new Vec3(Math.cos(a) * orbit, 0.0, Math.sin(a) * orbit);
		// The flat circle is tilted by 0.5, 0.95 and 1.4 radians, then turned about Y by 0, 2.1
		// and 4.2, so the three orbit planes all differ.
		Vec3 tilted = new Vec3(flat.x, flat.z * Math.sin(tilt), flat.z * Math.cos(tilt));
		Vec3 turned = new Vec3(
				tilted.x * Math.cos(tiltYaw) - tilted.z * Math.sin(tiltYaw),
				tilted.y,
				tilted.x * Math.sin(tiltYaw) + tilted.z * Math.cos(tiltYaw));
		return aegisCenter(guardian, partialTick).add(turned);
	}

	/** The void orbs of the three worlds, scaled by the guardian's presence. */
	private static void renderWorldsVoid(Geo g, VoidGuardianEntity guardian, float partialTick) {
		if (guardian.isInvisible()) return;
		// Orb size shrinks with presence; at presence 0 the radius falls below voidOrb's 0.01
		// cut-off and no disc is drawn.
		double size = 0.42 * presence(guardian, partialTick);
		for (int i = 0; i < 3; i++) g.voidOrb(world(guardian, i, partialTick, 0.0), size);
	}

	private static void renderWorldsLight(Geo g, VoidGuardianEntity guardian, float partialTick) {
		if (guardian.isInvisible()) return;
		// The presence fade has to come through here too, or the worlds keep glowing and
		// drawing a trail long after the body has faded out.
		float k = (0.4F + 0.6F * guardian.getClientAegis(partialTick)) * presence(guardian, partialTick);
		// Glow runs from 0.4 to 1.0 of full as the aegis value rises, then is scaled by presence.
		for (int i = 0; i < 3; i++) {
			Vec3 p = world(guardian, i, partialTick, 0.0);
			g.billboardRing(p, 0.46, 0.1, EDGE.alpha(0.9F * k), 20);
			g.flare(p, 1.0, VIOLET.alpha(0.3F * k));
			List<Vec3> trail = new ArrayList<>();
			// The trail samples nine positions from 7.2 ticks back up to now, and the ribbon
			// narrows and fades toward the first, oldest point.
			for (int j = 0; j <= 8; j++) trail.add(world(guardian, i, partialTick, (8 - j) * 0.9));
			g.ribbon(trail, 0.16, VIOLET.alpha(0.45F * k), true);
		}
	}

	/** Star-coloured dust hung in the air around the viewer. */
	private static final DustParticleOptions STAR_WHITE = new DustParticleOptions(new Vector3f(0.92F, 0.88F, 1.0F), 0.55F);
	private static final DustParticleOptions STAR_VIOLET = new DustParticleOptions(new Vector3f(0.62F, 0.45F, 1.0F), 0.5F);

	private static void starDust(ClientLevel level, Vec3 eyes) {
		// A handful of motes scattered around the eyes, only where the block is air.
		for (int i = 0; i < 5; i++) {
			Vec3 d = randomDirection();
			// Motes land 2.5 to 15.5 blocks from the eyes. Points inside non-air blocks are
			// skipped, so fewer than five may appear.
			double r = 2.5 + RANDOM.nextDouble() * 13.0;
			Vec3 p = eyes.add(d.scale(r));
			BlockPos pos = BlockPos.containing(p);
			if (!level.getBlockState(pos).isAir()) continue;
			// Indices 0 and 3 use the violet dust, and the other three use the white dust.
			bulk(level, i % 3 == 0 ? STAR_VIOLET : STAR_WHITE, p.x, p.y, p.z, 0.0, 0.0, 0.0);
		}
		// And the occasional slowly drifting end rod.
		if (RANDOM.nextInt(6) == 0) {
			// About one tick in six, a single end rod is placed 4 to 14 blocks away, if that block
			// is air, and drifts slowly down.
			Vec3 p = eyes.add(randomDirection().scale(4.0 + RANDOM.nextDouble() * 10.0));
			if (level.getBlockState(BlockPos.containing(p)).isAir())
				bulk(level, ParticleTypes.END_ROD,
						p.x, p.y, p.z, spread(0.01), -0.005, spread(0.01));
		}
	}

	private static void aegisDrop(ClientLevel level, Vec3 chest) {
		// The shards fly upward-biased, and the sparks start on a 4.5-block shell, the aegis
		// radius, moving outward.
		add(new Shatter(chest, Geo.UP, 26));
		add(new ShockShell(chest, 7.0, 0.6, 10, EDGE));
		add(new Flare(chest, 4.0, 8, VIOLET));
		for (int i = 0; i < 40; i++) {
			Vec3 d = randomDirection();
			Vec3 p = chest.add(d.scale(4.5));
			particle(level, ParticleTypes.ENCHANTED_HIT,
					p.x, p.y, p.z, d.x * 0.35, d.y * 0.35, d.z * 0.35);
		}
	}

	private static void riposte(ClientLevel level, int guardianId, Vec3 chest, int ticks) {
		VoidGuardianEntity guardian = guardian(level, guardianId);
		// The guardian's client riposte timer drives renderAegis's squeeze and brightening; the
		// burst effect handles the gathering sparks and the final shockwave.
		if (guardian != null) guardian.startClientRiposte(ticks);
		add(new RiposteBurst(guardianId, chest, ticks));
	}

	/** Flare, shell and sparks where a constellation strike lands; a closed one near the camera also flashes and shakes. */
	private static void constellationHit(ClientLevel level, Vec3 at, boolean closed) {
		add(new Flare(at, closed ? 3.5 : 1.8, closed ? 14 : 8, closed ? EDGE : VIOLET));
		add(new ShockShell(at, closed ? 3.0 : 1.6, 0.3, 10, PALE));
		for (int i = 0; i < (closed ? 40 : 14); i++) {
			Vec3 d = randomDirection();
			particle(level, i % 2 == 0
							? ParticleTypes.END_ROD
							: ParticleTypes.ENCHANTED_HIT,
					at.x, at.y, at.z, d.x * 0.4, d.y * 0.4, d.z * 0.4);
		}
		if (closed && camera().distanceTo(at) < 3.0) {
			addFlash(0.45F, 0xE8DCFF);
			addShake(0.5F);
		}
	}

	/** Light gathered around a sheltered spot. */
	private static void shelter(ClientLevel level, Vec3 at) {
		add(new Flare(at.add(0.0, 1.0, 0.0), 3.0, 14, EDGE));
		add(new ShockShell(at.add(0.0, 1.0, 0.0), 3.2, 0.4, 12, PALE));
		for (int i = 0; i < 24; i++) {
			Vec3 d = randomDirection();
			// Drawn IN, so it reads as gathering rather than another burst.
			particle(level, ParticleTypes.END_ROD,
					at.x + d.x * 2.6, at.y + 1.0 + d.y * 2.6, at.z + d.z * 2.6,
					-d.x * 0.1, 0.05, -d.z * 0.1);
		}
	}

	/**
	 * Built lazily on first use from the baked model layer and then shared by every Reflection
	 * ghost, so its pose is overwritten for each ghost drawn.
	 */
	private static VoidGuardianModel ghostModel;

	private static VoidGuardianModel ghostModel() {
		if (ghostModel == null) {
			ghostModel = new VoidGuardianModel(Minecraft.getInstance().getEntityModels()
					.bakeLayer(VoidGuardianModel.LAYER));
		}
		return ghostModel;
	}

	/**
	 * Pose the ghost into a camera-relative pose stack: at {@code feet}, lifted by the
	 * model's hover.
	 */
	private static PoseStack ghostPose(Vec3 camera, Vec3 feet, float yaw, float age, int windup, float time) {
		// The shared model's pose is overwritten here, so the returned stack and the model must be
		// used for one ghost before the next is posed.
		VoidGuardianModel model = ghostModel();
		// The pose is sampled from the ghost's own age and windup.
		VoidGuardianAnim.sample(time, 0.0F, 0.0F, 0.0F, VoidGuardianEntity.STATE_CHARGE,
				0.0F, VoidGuardianEntity.ACTION_REFLECT, age, windup, 1.0F, 0.0F, model.pose);
		model.applyPose(time);
		PoseStack pose = new PoseStack();
		// The stack starts camera-relative, matching Geo's vertex coordinates, and the model's
		// hover is added to the height.
		pose.translate(feet.x - camera.x, feet.y - camera.y + model.pose.hover, feet.z - camera.z);
		// Turns the model by 180 minus the ghost's yaw.
		pose.mulPose(Axis.YP.rotationDegrees(180.0F - yaw));
		// Lean pivots at the torso height.
		if (model.pose.lean != 0.0F) {
			pose.translate(0.0F, 3.6F, 0.0F);
			pose.mulPose(Axis.XP.rotationDegrees(-model.pose.lean));
			pose.translate(0.0F, -3.6F, 0.0F);
		}
		// After the turn and lean, the model space is flipped on X and Y, scaled by the entity's
		// render scale and shifted down 1.501, which places the model's own coordinates upright at
		// the feet.
		pose.scale(-1.0F, -1.0F, 1.0F);
		float s = VoidGuardianEntity.RENDER_SCALE;
		pose.scale(s, s, s);
		pose.translate(0.0F, -1.501F, 0.0F);
		return pose;
	}

	/**
	 * Per-pair wing values passed to the wing renderers for the ghost; the third entry is zero.
	 */
	private static final float[] GHOST_WINGS = {1.0F, 1.0F, 0.0F};

	/**
	 * A reflected shot travelling home: a ghost of the guardian that waits during the
	 * windup, then dashes from {@code from} to {@code to}. It shatters early if the
	 * guardian leaves the action during the windup.
	 */
	private static final class Reflection implements Effect {
		private final int guardianId;
		private final int index;
		private final Vec3 from;
		private final Vec3 dir;
		private final double length;
		private final float yaw;
		private final int windup;
		private int age;
		private boolean cancelled;

		/**
		 * Ticks the effect lingers after the dash, for the arrival shatter and flare to play out.
		 */
		private static final int AFTER = 10;

		private Reflection(int guardianId, int index, Vec3 from, Vec3 to, int windup) {
			this.guardianId = guardianId;
			this.index = index;
			this.from = from;
			Vec3 d = to.subtract(from);
			this.length = d.length();
			// A near-zero crossing falls back to +Z, so dir and yaw stay defined.
			this.dir = this.length < 1.0e-3 ? new Vec3(0.0, 0.0, 1.0) : d.scale(1.0 / this.length);
			// yaw comes from the atan2 heading of dir in the XZ plane, offset by 90; ghostPose
			// turns the model by 180 minus it.
			this.yaw = (float) (Mth.atan2(this.dir.z, this.dir.x) * 57.2957763671875) - 90.0F;
			this.windup = windup;
		}

		/** How many ticks the crossing takes. */
		private int dashTicks() {
			// Rounded up: a 10-block crossing at 4 blocks per tick takes 3 ticks.
			return Mth.ceil(this.length / VoidGuardianEntity.REFLECT_SPEED);
		}

		/** Where the ghost stands: at the start during the windup, then along the dash. */
		private Vec3 feet(float partialTick) {
			float t = this.age + partialTick - this.windup;
			if (t <= 0.0F) return this.from;
			// After the windup, distance grows by REFLECT_SPEED per tick and is capped at length,
			// so the ghost stops at the end point.
			return this.from.add(this.dir.scale(Math.min(this.length, t * VoidGuardianEntity.REFLECT_SPEED)));
		}

		@Override
		public boolean tick(ClientLevel level) {
			this.age++;
			// Only ghosts with a non-zero index get the arrival flare and inward particles on
			// their first tick; index 0 draws only the lane warning.
			if (this.age == 1 && this.index != 0) {
				Vec3 c = this.from.add(0.0, 3.6, 0.0);
				add(new Flare(c, 3.0, 10, VIOLET));
				for (int i = 0; i < 30; i++) {
					Vec3 d = randomDirection();
					particle(level, ParticleTypes.REVERSE_PORTAL,
							c.x + d.x * 2.0, c.y + d.y * 3.0, c.z + d.z * 2.0,
							-d.x * 0.1, -d.y * 0.1, -d.z * 0.1);
				}
			}
			// Cancelled when the guardian is gone or leaves the action during the windup.
			VoidGuardianEntity guardian = guardian(level, this.guardianId);
			// The check runs only from tick 3 until the windup ends, so an action change during
			// the dash has no effect.
			if (!this.cancelled && this.age > 2 && this.age < this.windup
					&& (guardian == null || guardian.getClientAction() != VoidGuardianEntity.ACTION_REFLECT)) {
				this.cancelled = true;
				// Jumping age to the end of the dash hides the ghost and suppresses the arrival,
				// leaving about AFTER ticks until removal.
				this.age = this.windup + dashTicks();
				if (this.index != 0) add(new Shatter(this.from.add(0.0, 3.6, 0.0), Geo.UP, 14));
			}
			// A trail behind the dashing ghost.
			if (this.index != 0 && this.age > this.windup && this.age <= this.windup + dashTicks()) {
				// feet(0) gives the position at this whole tick.
				Vec3 p = feet(0.0F).add(0.0, 3.6, 0.0);
				bulk(level, ParticleTypes.REVERSE_PORTAL,
						p.x, p.y, p.z, 0.0, 0.0, 0.0);
			}
			// Arrival: shatter and flare at the end of the dash.
			if (this.index != 0 && this.age == this.windup + dashTicks() + 1 && !this.cancelled) {
				// Arrival fires once, on the tick after the dash's last step, and only if the
				// reflection was not cancelled.
				Vec3 p = feet(0.0F).add(0.0, 3.6, 0.0);
				add(new Shatter(p, this.dir, 12));
				add(new Flare(p, 2.5, 8, VIOLET));
			}
			return this.age >= this.windup + dashTicks() + AFTER;
		}

		/** Whether the ghost body is drawn: not for index 0, once cancelled, or after the dash. */
		private boolean ghostVisible() {
			return this.index != 0 && !this.cancelled && this.age <= this.windup + dashTicks();
		}

		@Override
		public void renderVoid(Geo g, float partialTick) {
			if (!ghostVisible()) return;
			float t = this.age + partialTick;
			// The ghost's own t drives both the animation age and the clock, so its pose plays
			// through the windup independently of any live guardian.
			PoseStack pose = ghostPose(g.camera, feet(partialTick), this.yaw, t, this.windup, t);
			VoidGuardianModel model = ghostModel();
			// The body is drawn into the void pass with a fixed light value and a white tint.
			model.renderToBuffer(pose, g.consumer(), 0xF000F0, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
			// And its wings, attached to the body.
			pose.pushPose();
			// The wings are drawn in the body part's frame, so they follow its lean and rotation.
			model.body.translateAndRotate(pose);
			VoidGuardianWings.drawWingVoid(pose.last().pose(), g.consumer(), model.pose, t, GHOST_WINGS);
			pose.popPose();
		}

		@Override
		public void renderGlow(Geo g, float partialTick) {
			float t = this.age + partialTick;
			// The threat drawn while it charges: a pulsing dart along the dash lane.
			if (t < this.windup + 2) {
				// f grows from 0 to 1 across the windup, and the pulse rate rises with it, so the
				// lane throbs faster as the dash nears; the lane keeps drawing until two ticks
				// past the windup.
				float f = Mth.clamp(t / this.windup, 0.0F, 1.0F);
				Vec3 a = this.from.add(0.0, 3.6, 0.0);
				Vec3 b = a.add(this.dir.scale(this.length));
				float pulse = 0.6F + 0.4F * Mth.sin(t * (0.5F + f));
				// A solid core plus a violet sheath.
				g.streak(a, b, 0.05 + 0.10 * f, 0.05 + 0.10 * f,
						EDGE.alpha(0.8F * pulse * f + 0.15F), EDGE.alpha(0.8F * pulse * f + 0.15F));
				g.streak(a, b, 0.60 * f, 0.60 * f, VIOLET.alpha(0.35F * f), VIOLET.alpha(0.35F * f));
				// Arrowheads flowing along the lane.
				for (double d = 2.0; d < this.length - 1.0; d += 2.5) {
					Vec3 c = a.add(this.dir.scale(d + (t * 0.15) % 2.5));
					// side is horizontal and across the lane; a vertical lane falls back to +X.
					Vec3 side = this.dir.cross(Geo.UP);
					side = side.lengthSqr() < 1.0e-4 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
					// Each arrowhead is two short streaks, from half a block behind and half a
					// block to either side, meeting at c.
					g.streak(c.subtract(side.scale(0.5)).subtract(this.dir.scale(0.5)), c, 0.06, 0.06,
							PALE.alpha(0.6F * f), PALE.alpha(0.6F * f));
					g.streak(c.add(side.scale(0.5)).subtract(this.dir.scale(0.5)), c, 0.06, 0.06,
							PALE.alpha(0.6F * f), PALE.alpha(0.6F * f));
				}
			}
			if (!ghostVisible()) return;
			PoseStack pose = ghostPose(g.camera, feet(partialTick), this.yaw, t, this.windup, t);
			VoidGuardianModel model = ghostModel();
			// The ghost's glowing wings and eyes.
			pose.pushPose();
			model.body.translateAndRotate(pose);
			VoidGuardianWings.drawWingLight(pose.last().pose(), g.consumer(), model.pose, t, GHOST_WINGS, 0.8F);
			// head's transform is applied on top of body's, so the eyes follow both.
			model.head.translateAndRotate(pose);
			VoidGuardianWings.drawEyes(pose.last().pose(), g.consumer(), model.pose);
			pose.popPose();
			Vec3 c = feet(partialTick).add(0.0, 3.6, 0.0);
			// A ring around the ghost.
			g.billboardRing(c, 3.6, 0.25, VIOLET.alpha(0.5F), 40);
		}
	}

    // -----------------------------------------------------------------------------------------
    // A constellation drawn on the floor, then ignited
    // -----------------------------------------------------------------------------------------

    private static final class ConstellationFx implements Effect {
        private final Vec3 center;
        private final Vec3[] stars;
        private final int ignite;
        private int age;

        private ConstellationFx(ClientLevel level, Vec3 center, int count, int variant) {
            this.center = center;
            // Star positions and the ignite tick come from static helpers on the guardian entity
            // class, not from the message.
            this.stars = VoidGuardianEntity.constellationStars(center, count, variant);
            this.ignite = VoidGuardianEntity.constellationIgniteTick(count);
        }

        /** How far edge {@code e} has been drawn at time {@code t}, 0–1. */
        private float edgeProgress(int e, float t) {
            // Edge e begins at t = 8 + 4e and takes 4 ticks to draw.
            float start = VoidGuardianEntity.STAR_FIRST_TICK + (e * VoidGuardianEntity.STAR_STEP_TICKS);
            // With the first tick at 8 and 4 ticks per step, edge 2 starts at 16, reads 0.5 at t =
            // 18 and is complete from 20.
            return Mth.clamp((t - start) / VoidGuardianEntity.STAR_STEP_TICKS, 0f, 1f);
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;

            // One star lights per tick.
            if (age <= stars.length) {
                // Tick n lights star n - 1 with a chime that rises 0.08 in pitch per star, so a
                // five-star figure has every star lit by tick 5.
                Vec3 s = stars[age - 1];
                particle(level, ParticleTypes.END_ROD, s.x, s.y + 0.3, s.z, 0, 0.05, 0);
                sound(level, s, SoundEvents.AMETHYST_BLOCK_CHIME, 1.0f, 1.0f + age * 0.08f);
            }

            // A spark races along each forming edge as it draws.
            for (int e = 0; e < stars.length; e++) {
                // Sparks appear only on edges being drawn; finished and unstarted edges give none.
                float p = edgeProgress(e, age);
                if (p > 0f && p < 1f) {
                    Vec3 a = stars[e];
                    // Edges wrap from the last star back to the first, closing the figure.
                    Vec3 b = stars[(e + 1) % stars.length];
                    Vec3 at = a.add(b.subtract(a).scale(p));
                    bulk(level, ParticleTypes.END_ROD, at.x, at.y + 0.2, at.z, 0, 0.02, 0);
                }
            }

            // Ignition.
            if (age == ignite) {
                for (Vec3 s : stars) {
                    particle(level, ParticleTypes.FLASH, s.x, s.y + 0.5, s.z, 0, 0, 0);
                }
                // Light blown up off the floor.
                for (int i = 0; i < 60; i++) {
                    Vec3 d = randomDirection();
                    double r = RANDOM.nextDouble() * 4.0;
                    particle(level, ParticleTypes.END_ROD, center.x + d.x * r, center.y + 0.2,
                            center.z + d.z * r, 0, 0.25 + RANDOM.nextDouble() * 0.3, 0);
                }
                addShake(near(center, 20) * 0.5f);
            }

            // The effect ends 14 ticks after ignition, when renderGlow's done factor reaches 0.
            return age >= ignite + 14;
        }

        /** How far the void has spread across the sigil, 0–1. */
        private float fill(float t) {
            // The void reaches full size when every edge would be drawn, stars.length steps after
            // the first tick, then shrinks linearly to nothing over the 8 ticks after ignition.
            float formed = Mth.clamp((t - VoidGuardianEntity.STAR_FIRST_TICK) / (stars.length * VoidGuardianEntity.STAR_STEP_TICKS), 0f, 1f);
            // And it clears again shortly after the ignition.
            if (t > ignite) {
                formed *= Math.max(0f, 1f - ((t - ignite) / 8f));
            }
            return formed;
        }

        @Override
        public void renderVoid(Geo g, float pt) {
            float t = age + pt;
            // The 0.92 factor keeps the void fan slightly inside the star outline.
            float f = fill(t) * 0.92f;
            if (f <= 0.01f) {
                return;
            }
            // The void spreads across the floor from the centre, one triangle per edge.
            Vec3 c = center.add(0, 0.03, 0);
            for (int i = 0; i < stars.length; i++) {
                // Each triangle runs from the centre to two neighbouring stars pulled toward the
                // centre by f; passing b twice makes voidQuad draw a triangle.
                Vec3 a = c.add(stars[i].subtract(center).scale(f));
                Vec3 b = c.add(stars[(i + 1) % stars.length].subtract(center).scale(f));
                g.voidQuad(c, a, b, b);
            }
        }

        @Override
        public void renderGlow(Geo g, float pt) {
            float t = age + pt;
            // done is 1 until ignition, then falls to 0 over 14 ticks, fading every light element.
            float done = t > ignite ? Math.max(0f, 1f - ((t - ignite) / 14f)) : 1f;

            // Each lit star: a small bright core with a coloured aura.
            for (int i = 0; i < stars.length; i++) {
                // Star i appears from t = i + 1, matching the tick that lit it.
                if (t < i + 1) {
                    continue;
                }
                Vec3 s = stars[i].add(0, 0.15, 0);

                // Dim the star when the camera stands right over it.
                double dx = s.x - g.camera.x, dz = s.z - g.camera.z;
                double groundDist = Math.sqrt(dx * dx + dz * dz);
                // near is 0 when the camera is within 1.5 blocks horizontally and reaches 1 at 4.5
                // blocks. It dims the white core to 40 percent and removes the glare and column
                // when the viewer stands right over a star.
                float near = Mth.clamp((float) ((groundDist - 1.5) / 3.0), 0f, 1f);
                float tw = 0.75f + 0.25f * Mth.sin(t * 0.7f + i);
                g.flare(s, 0.7, WHITE.alpha(0.95f * tw * done * (0.4f + 0.6f * near)));
                g.flare(s, 1.6, VIOLET.alpha(0.4f * done));

                // A cross-shaped glare through the star.
                g.streak(s.add(-0.9, 0, 0), s.add(0.9, 0, 0), 0.06, 0.06,
                        WHITE.alpha(0f), WHITE.alpha(0.8f * done * near));
                g.streak(s.add(0, -0.9, 0), s.add(0, 0.9, 0), 0.06, 0.06,
                        WHITE.alpha(0f), WHITE.alpha(0.8f * done * near));

                // A column of light over each star, growing with the void and shooting up on ignition.
                float rise = t > ignite ? Math.min(1f, (t - ignite) / 4f) : 0f;
                // The column is 1 block tall, plus up to 2 as the void fills, plus up to 7 more
                // over the 4 ticks after ignition, for at most 10 blocks.
                double column = 1.0 + (2.0 * fill(t)) + (7.0 * rise);
                g.streak(s, s.add(0, column, 0), 0.25, 0.02,
                        PALE.alpha(0.5f * done * near), PALE.alpha(0f));
            }

            // The brilliant seams and their violet glow, edge by edge.
            for (int e = 0; e < stars.length; e++) {
                float p = edgeProgress(e, t);
                if (p <= 0f) {
                    continue;
                }
                Vec3 a = stars[e].add(0, 0.15, 0);
                Vec3 b = stars[(e + 1) % stars.length].add(0, 0.15, 0);
                Vec3 end = a.add(b.subtract(a).scale(p));
                g.streak(a, end, 0.07, 0.07, WHITE.alpha(0.95f * done), WHITE.alpha(0.95f * done));
                g.streak(a, end, 0.45, 0.45, VIOLET.alpha(0.5f * done), VIOLET.alpha(0.5f * done));

                // Once complete, the seam stands up as a wall of violet light.
                if (p >= 1f) {
                    Rgba wall = VIOLET.alpha(0.28f * done);
                    Rgba clear = VIOLET.alpha(0f);
                    // The wall runs from the seam at full alpha to clear at 2.4 blocks up.
                    g.quad(a, b, b.add(0, 2.4, 0), a.add(0, 2.4, 0), wall, wall, clear, clear);
                }
            }

            // A rune ring spinning at the centre, widening as the void fills.
            float fill = fill(t);
            drawGlyphRing(g, center.add(0, 0.1, 0), Geo.UP, 1.2 + 0.6 * fill, t * 0.06,
                    12, EDGE.alpha(0.7f * done), VIOLET.alpha(0.6f * done));

            // Around ignition the inner field flashes white to violet.
            if (t > ignite - 2 && t < ignite + 10) {
                // flashK peaks at 1 on the ignite tick and is 0.8 two ticks either side.
                float flashK = 1f - Math.abs(t - ignite) / 10f;
                Vec3 c = center.add(0, 0.12, 0);
                for (int i = 0; i < stars.length; i++) {
                    g.tri(c, stars[i].add(0, 0.12, 0), stars[(i + 1) % stars.length].add(0, 0.12, 0),
                            WHITE.alpha(0.6f * flashK), VIOLET.alpha(0.5f * flashK), VIOLET.alpha(0.5f * flashK));
                }
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    // Rings of void spreading outward, along the ground or through the air
    // -----------------------------------------------------------------------------------------

    private static final class HorizonRings implements Effect {
        private final int guardianId;
        private final Vec3 center;
        private final int rings;
        private final int delay;
        private final boolean aerial;
        private int age;
        private int cancelledAt = -1;

        private HorizonRings(ClientLevel level, int guardianId, Vec3 center, int rings, int delay, boolean aerial) {
            this.guardianId = guardianId;
            this.center = center;
            this.rings = rings;
            this.delay = delay;
            this.aerial = aerial;
        }

        /** The tick at which ring {@code k} starts spreading. */
        private int born(int k) {
            // Ring k launches HORIZON_INTERVAL ticks after ring k - 1; the first ring launches at
            // delay.
            return delay + k * VoidGuardianEntity.HORIZON_INTERVAL;
        }

        private double radius(int k, float t) {
            // Radius grows linearly from HORIZON_START at birth; before birth the value is
            // meaningless, so callers exclude it with checks against born.
            return VoidGuardianEntity.HORIZON_START + VoidGuardianEntity.HORIZON_SPEED * (t - born(k));
        }

        /** The last ring has passed its 24-block reach, plus a short margin. */
        private int end() {
            return born(rings - 1) + Mth.ceil(25.0f) + 2;
        }

        private float fade(float t) {
            // After cancellation the whole effect fades out over 6 ticks.
            return cancelledAt < 0 ? 1f : Math.max(0f, 1f - (t - cancelledAt) / 6f);
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;

            // Fade out early once the guardian is gone or no longer in this action.
            VoidGuardianEntity guardian = guardian(level, guardianId);
            // Cancellation is checked only from tick 3 until 4 ticks before the natural end; once
            // set, it stops the launch burst and all ring particles.
            if (cancelledAt < 0 && age > 2 && age < end() - 4 && (guardian == null || guardian.getClientAction() != VoidGuardianEntity.ACTION_HORIZON)) {
                cancelledAt = age;
            }

            if (cancelledAt < 0) {
                // The launch burst plays once, on the tick the first ring is born.
                if (age == delay) {
                    add(new Flare(center.add(0, 0.5, 0), 6.0, 12, EDGE));
                    add(new ShockShell(center.add(0, 0.5, 0), 6.0, 0.6, 10, VIOLET));
                    particle(level, ParticleTypes.EXPLOSION_EMITTER, center.x, center.y + 0.5, center.z, 0, 0, 0);
                    addShake(near(center, 40) * 1.0f);
                }
                for (int k = 0; k < rings; k++) {
                    double r = radius(k, age);
                    // A ring spawns particles from its birth until it passes HORIZON_RADIUS;
                    // ground rings place them up to 0.9 above the centre, and aerial ones within
                    // 0.45 either way.
                    if (age >= born(k) && !(r > VoidGuardianEntity.HORIZON_RADIUS)) {
                        // Each ring after the first adds a smaller shake when it launches.
                        if (age == born(k) && k > 0) {
                            addShake(near(center, 30) * 0.35f);
                        }
                        for (int i = 0; i < 8; i++) {
                            double a = RANDOM.nextDouble() * Math.PI * 2.0;
                            double y = aerial ? center.y + spread(0.45)
                                    : center.y + RANDOM.nextDouble() * 0.9;
                            bulk(level, i % 2 == 0 ? ParticleTypes.REVERSE_PORTAL : ParticleTypes.SQUID_INK,
                                    center.x + Math.cos(a) * r, y, center.z + Math.sin(a) * r,
                                    Math.cos(a) * 0.2, 0.05, Math.sin(a) * 0.2);
                        }
                    }
                }
            }
            // Ends at the natural end, or 7 ticks after a cancel.
            return age >= end() || cancelledAt >= 0 && age > cancelledAt + 6;
        }

        @Override
        public void renderVoid(Geo g, float pt) {
            float t = age + pt;
            float k = fade(t);
            if (k <= 0f) {
                return;
            }
            // Ground walls rise HORIZON_HEIGHT from just above the centre. Aerial bands start
            // HORIZON_AIR_HALF below the centre and are 0.9 tall. Both shrink with the fade.
            double h = VoidGuardianEntity.HORIZON_HEIGHT * k;
            double low = aerial ? -VoidGuardianEntity.HORIZON_AIR_HALF * k : 0.02;
            if (aerial) {
                h = 0.9 * k;
            }
            // Each ring is a band of void walls around the centre.
            for (int ring = 0; ring < rings; ring++) {
                double r = radius(ring, t);
                if (!(t < born(ring)) && !(r > VoidGuardianEntity.HORIZON_RADIUS)) {
                    // Each ring has 56 wall panels, each a void quad that shows from both sides.
                    int segments = 56;
                    for (int i = 0; i < segments; i++) {
                        double a0 = i * Math.PI * 2.0 / segments;
                        double a1 = (i + 1) * Math.PI * 2.0 / segments;
                        Vec3 p0 = center.add(Math.cos(a0) * r, low, Math.sin(a0) * r);
                        Vec3 p1 = center.add(Math.cos(a1) * r, low, Math.sin(a1) * r);
                        g.voidQuad(p0, p1, p1.add(0, h, 0), p0.add(0, h, 0));
                    }
                }
            }
        }

        @Override
        public void renderGlow(Geo g, float pt) {
            float t = age + pt;
            float k = fade(t);
            if (k <= 0f) {
                return;
            }
            // Before the first ring, a glyph circle widens on the ground.
            if (t < delay) {
                // During the delay a glyph ring widens from 2 to 7 blocks and brightens.
                float f = t / delay;
                drawGlyphRing(g, center.add(0, 0.05, 0), Geo.UP, 2.0 + 5.0 * f, t * 0.05, 16,
                        EDGE.alpha(0.8f * f), VIOLET.alpha(0.6f * f));
                g.softRing(center.add(0, 0.05, 0), Geo.UP, 2.0 + 5.0 * f, 0.8, VIOLET.alpha(0.4f * f), 48);
            }
            double top = VoidGuardianEntity.HORIZON_HEIGHT;
            if (aerial) {
                renderAerialGlow(g, t, k);
                return;
            }
            for (int ring = 0; ring < rings; ring++) {
                double r = radius(ring, t);
                if (r > VoidGuardianEntity.HORIZON_RADIUS) {
                    continue;
                }
                if (t < born(ring)) {
                    // A ring about to launch gathers at the centre.
                    float wait = 1f - Mth.clamp((born(ring) - t) / 14f, 0f, 1f);
                    // A waiting ring's marker fades in over the 14 ticks before its launch, and
                    // only after the first ring's delay has passed.
                    if (t >= delay && wait > 0f) {
                        g.softRing(center.add(0, 0.06, 0), Geo.UP, 1.5, 0.4 + 0.6 * wait,
                                EDGE.alpha(0.6f * wait * k), 32);
                    }
                } else {
                    // Brightness drops to 60 percent as a ring reaches HORIZON_RADIUS.
                    float life = 1f - (float) (r / VoidGuardianEntity.HORIZON_RADIUS) * 0.4f;
                    Vec3 base = center.add(0, 0.04, 0);
                    g.softRing(base.add(0, top, 0), Geo.UP, r, 0.12, WHITE.alpha(0.9f * k * life), 64);
                    g.softRing(base, Geo.UP, r, 0.9, VIOLET.alpha(0.55f * k * life), 64);
                    g.softRing(base.add(0, top + 0.4, 0), Geo.UP, r, 0.5, VIOLET.alpha(0.25f * k * life), 64);
                }
            }
        }

        private void renderAerialGlow(Geo g, float t, float k) {
            double half = VoidGuardianEntity.HORIZON_AIR_HALF;
            for (int ring = 0; ring < rings; ring++) {
                double r = radius(ring, t);
                if (r > VoidGuardianEntity.HORIZON_RADIUS) {
                    continue;
                }
                if (t < born(ring)) {
                    float wait = 1f - Mth.clamp((born(ring) - t) / 14f, 0f, 1f);
                    if (t >= delay && wait > 0f) {
                        g.softRing(center, Geo.UP, 1.5, 0.4 + 0.6 * wait, EDGE.alpha(0.6f * wait * k), 32);
                    }
                } else {
                    // Bright edges above and below the band, violet glow at its middle.
                    float life = 1f - (float) (r / VoidGuardianEntity.HORIZON_RADIUS) * 0.4f;
                    // Aerial bands get bright edges HORIZON_AIR_HALF above and below the centre
                    // instead of at the floor and the top.
                    g.softRing(center.add(0, half, 0), Geo.UP, r, 0.12, WHITE.alpha(0.85f * k * life), 64);
                    g.softRing(center.add(0, -half, 0), Geo.UP, r, 0.12, WHITE.alpha(0.85f * k * life), 64);
                    g.softRing(center, Geo.UP, r, 0.9, VIOLET.alpha(0.5f * k * life), 64);
                }
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    // A glowing circle of light with a pillar above it
    // -----------------------------------------------------------------------------------------

    private static final class Sanctuary implements Effect {
        private final Vec3 spot;
        private final float radius;
        private final int ticks;
        private final boolean aerial;
        private int age;

        private Sanctuary(Vec3 spot, float radius, int ticks, boolean aerial) {
            this.spot = spot;
            this.radius = radius;
            this.ticks = ticks;
            this.aerial = aerial;
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;

            // Motes of light rise from inside the circle while it lasts.
            if (age < ticks && age % 2 == 0) {
                // Every second tick while active, one rod rises from a random point inside the
                // circle.
                double a = RANDOM.nextDouble() * Math.PI * 2.0;
                double r = RANDOM.nextDouble() * radius;
                bulk(level, ParticleTypes.END_ROD, spot.x + Math.cos(a) * r, spot.y + 0.1,
                        spot.z + Math.sin(a) * r, 0, 0.12, 0);
            }
            // The effect lingers 20 ticks past ticks for the closing flare.
            return age >= ticks + 20;
        }

        @Override
        public void renderGlow(Geo g, float pt) {
            float t = age + pt;
            // Fades in, pulses faster toward the end, then flares and fades out.
            float appear = Mth.clamp(t / 8f, 0f, 1f);
            // While active, strength fades in over 8 ticks and pulses at a rate that climbs from
            // 0.3 to 0.8 as t nears ticks. Afterwards it jumps to 1.4 and falls to 0 over 20
            // ticks; Rgba.alpha clamps the resulting alphas at 1.
            float k = t < ticks
                    ? appear * (0.75f + 0.25f * Mth.sin(t * (0.3f + 0.5f * t / ticks)))
                    : Math.max(0f, 1f - ((t - ticks) / 20f)) * 1.4f;

            Vec3 base = spot.add(0, 0.05, 0);
            g.softRing(base, Geo.UP, radius, 0.18, EDGE.alpha(0.95f * k), 48);
            g.ring(base, Geo.UP, 0, radius, 32, PALE.alpha(0.25f * k), PALE.alpha(0.08f * k));
            drawGlyphRing(g, base, Geo.UP, radius + 0.5, t * 0.04, 10, EDGE.alpha(0.7f * k), PALE.alpha(0.6f * k));

            // A ground circle gets a 14-block pillar; an aerial one instead gets beams 4.2 up and
            // 1.4 down with a ring near the top.
            if (!aerial) {
                // A tall pillar of light over the circle.
                g.streak(base, base.add(0, 14, 0), radius * 0.55, 0.3,
                        PALE.alpha(0.45f * k), PALE.alpha(0f));
                g.streak(base, base.add(0, 14, 0), 0.25, 0.05,
                        WHITE.alpha(0.7f * k), WHITE.alpha(0f));
                return;
            }

            Vec3 top = base.add(0, 4.2, 0);
            Vec3 under = base.add(0, -1.4, 0);

            // Beams up and down from the circle, with a ring near the top.
            g.streak(base, top, radius * 0.7, radius * 0.45,
                    PALE.alpha(0.4f * k), PALE.alpha(0f));
            g.streak(base, under, radius * 0.7, 0.2,
                    PALE.alpha(0.3f * k), PALE.alpha(0f));
            g.streak(under, top, 0.22, 0.05,
                    WHITE.alpha(0.6f * k), WHITE.alpha(0f));

            g.softRing(base.add(0, 3.9, 0), Geo.UP, radius * 0.8, 0.25, PALE.alpha(0.35f * k), 40);
            g.flare(base.add(0, 1.2, 0), radius * 1.3, PALE.alpha(0.18f * k));
        }
    }

    private static final class AegisReform implements Effect {
        private final int guardianId;
        /**
         * Twenty-four random cell directions, fixed when the effect is created.
         */
        private final net.minecraft.world.phys.Vec3[] dirs = new net.minecraft.world.phys.Vec3[24];
        private final net.minecraft.world.phys.Vec3 fallback;
        private static final int LIFE = 12;
        private int age;

        private AegisReform(int guardianId, net.minecraft.world.phys.Vec3 chest) {
            this.guardianId = guardianId;
            this.fallback = chest;
            for (int i = 0; i < dirs.length; i++) {
                dirs[i] = randomDirection();
            }
        }

        @Override
        public boolean tick(ClientLevel level) {
            // Lasts LIFE plus 4 ticks: 12 ticks converging, then a 4-tick fade.
            return ++age >= LIFE + 4;
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            VoidGuardianEntity guardian = net.minecraft.client.Minecraft.getInstance().level == null ? null
                : guardian(net.minecraft.client.Minecraft.getInstance().level, guardianId);
            // Follows the live aegis centre while the guardian is loaded, else the chest point
            // from the message.
            Vec3 center = guardian == null ? fallback : aegisCenter(guardian, partialTick);
            float t = age + partialTick;
            float p = Mth.clamp(t / LIFE, 0.0f, 1.0f);
            float fade = t < LIFE ? p : Math.max(0.0f, 1.0f - (t - LIFE) / 4.0f);
            // Cells start 8.5 blocks out and ease in to 4.5, the aegis radius, by the end of LIFE.
            double radius = 4.5 + 4.0 * (1.0 - easeOut(p));
            for (net.minecraft.world.phys.Vec3 dir : dirs) {
                net.minecraft.world.phys.Vec3 at = center.add(dir.scale(radius));
                Vec3[] basis = Geo.basis(dir);
                net.minecraft.world.phys.Vec3 last = null;
                for (int i = 0; i <= 6; i++) {
                    double ring = i * Math.PI / 3.0;
                    net.minecraft.world.phys.Vec3 vertex = at
                        .add(basis[0].scale(Math.cos(ring) * 0.6))
                        .add(basis[1].scale(Math.sin(ring) * 0.6));
                    if (last != null) {
                        g.flatBar(last, vertex, dir, 0.05, EDGE.alpha(0.8f * fade));
                    }
                    last = vertex;
                }
            }
            // The closing ring appears from two ticks before the cells arrive.
            if (t >= LIFE - 2) {
                g.billboardRing(center, 4.5, 0.6, WHITE.alpha(0.8f * fade), 48);
            }
        }
    }

    private static final class RiposteBurst implements Effect {
        private final int guardianId;
        private final net.minecraft.world.phys.Vec3 chest;
        private final int ticks;
        private int age;

        private RiposteBurst(int guardianId, net.minecraft.world.phys.Vec3 chest, int ticks) {
            this.guardianId = guardianId;
            this.chest = chest;
            this.ticks = ticks;
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            VoidGuardianEntity guardian = guardian(level, guardianId);
            // Uses the guardian's live aegis centre at the whole tick, falling back to the chest
            // point that was sent.
            net.minecraft.world.phys.Vec3 c = guardian == null ? chest : aegisCenter(guardian, 0.0f);
            // Until the riposte fires, three sparks per tick appear 6 blocks out and drift inward
            // 12 percent of the gap per tick.
            if (age < ticks) {
                for (int i = 0; i < 3; i++) {
                    net.minecraft.world.phys.Vec3 dir = randomDirection();
                    net.minecraft.world.phys.Vec3 far = c.add(dir.scale(6.0));
                    net.minecraft.world.phys.Vec3 drift = c.subtract(far).scale(0.12);
                    particle(level, ParticleTypes.ENCHANTED_HIT, far.x, far.y, far.z, drift.x, drift.y, drift.z);
                }
            }
            // The blast fires once, on the tick equal to ticks, and the effect ends two ticks
            // later.
            if (age == ticks) {
                add(new ShockShell(c, 7.5, 0.8, 10, WHITE));
                add(new ShockShell(c, 8.5, 1.6, 12, VIOLET));
                add(new Flare(c, 6.0, 10, EDGE));
                for (int i = 0; i < 50; i++) {
                    net.minecraft.world.phys.Vec3 dir = randomDirection();
                    particle(level, i % 2 == 0 ? ParticleTypes.ENCHANTED_HIT : ParticleTypes.END_ROD,
                        c.x, c.y, c.z, dir.x * 0.8, dir.y * 0.8, dir.z * 0.8);
                }
                addShake(near(c, 24.0) * 0.6f);
            }
            return age > ticks + 2;
        }
    }

    /**
     * Distance in the XZ plane only, so a sigil on the floor matches a target standing above it.
     */
    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static final Rgba COSMOS = new Rgba(0.17f, 0.10f, 0.62f, 1.0f);
    private static final Rgba GOLD = new Rgba(1.00f, 0.80f, 0.42f, 1.0f);
    /**
     * Base half-width of a tether band and its segment count; 24 segments give 25 points.
     */
    private static final double TETHER_WIDTH = 0.3;
    private static final int TETHER_SEGMENTS = 24;

    private static net.minecraft.world.phys.Vec3 lordHeart(ClientLevel level, VoidGuardianEntity guardian,
                                                           float partialTick) {
        // Only servants have a lord; every other guardian gets null and draws no tether.
        return guardian.servesPanoptes() ? heartOf(level, guardian.lordId(), partialTick) : null;
    }

    private static net.minecraft.world.phys.Vec3 heartOf(ClientLevel level, int bossId, float partialTick) {
        // Returns the boss's centre at half its bounding-box height. A null level, a negative id,
        // a removed entity or an entity of another type gives null.
        Entity entity = bossId >= 0 && level != null ? level.getEntity(bossId) : null;
        if (entity instanceof PanoptesEntity boss && !boss.isRemoved()) {
            return boss.getPosition(partialTick).add(0.0, boss.getBbHeight() * 0.5, 0.0);
        }
        return null;
    }

    private static float presence(VoidGuardianEntity guardian, float partialTick) {
        // A non-servant is always fully present. A servant fades by whichever of its blink or
        // dissolve is further along: with blink 0.3 and dissolve 0.6, presence is 0.4.
        if (!guardian.servesPanoptes()) {
            return 1.0f;
        }
        return 1.0f - Math.max(guardian.getClientBlink(partialTick), guardian.getClientDissolve(partialTick));
    }

    private static net.minecraft.world.phys.Vec3 breastplate(VoidGuardianEntity guardian, float partialTick) {
        // Same fresh-parts rule as core(), but the fallback is straight above the interpolated
        // position rather than a body-relative point.
        return partsFresh(guardian) ? guardian.clientCore
            : guardian.getPosition(partialTick).add(0.0, 4.4, 0.0);
    }

    private static List<Vec3> tetherPoints(ClientLevel level, VoidGuardianEntity guardian, float partialTick) {
        if (!guardian.servesPanoptes() || guardian.isInvisible()) {
            return null;
        }
        // The tether value is how far along the way to the lord the bond reaches, so 0.5 draws
        // half the bond.
        float reach = guardian.getClientTether(partialTick);
        if (reach <= 0.001f) {
            return null;
        }
        net.minecraft.world.phys.Vec3 heart = lordHeart(level, guardian, partialTick);
        if (heart == null) {
            return null;
        }
        return bond(breastplate(guardian, partialTick), heart, reach, guardian.tickCount + partialTick,
            guardian.getId());
    }

    private static List<Vec3> bond(Vec3 from, Vec3 to, float reach, float time, int seed) {
        Vec3 delta = to.subtract(from);
        double full = delta.length();
        // Endpoints less than a block apart draw nothing.
        if (full < 1.0) {
            return null;
        }
        // side is horizontal and across the bond; a vertical bond falls back to +X so the weave
        // still has a direction.
        Vec3 side = delta.cross(Geo.UP);
        side = side.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
        // Sag is 6 percent of the length, capped at 1.6: a 20-block bond sags 1.2 at its middle.
        double sag = Math.min(1.6, full * 0.06);
        List<Vec3> points = new ArrayList<>(TETHER_SEGMENTS + 1);
        for (int i = 0; i <= TETHER_SEGMENTS; i++) {
            // u runs from 0 to reach, so a partly extended tether stops short of the heart. ease
            // is zero at both ends of a full bond, pinning them, and largest at its middle.
            double u = reach * i / (double) TETHER_SEGMENTS;
            double ease = Math.sin(Math.PI * u);
            // The sideways weave is up to 0.35 blocks and travels along the bond over time; seed
            // gives each guardian its own offset.
            double weave = Math.sin(time * 0.07 + u * 5.0 + seed) * 0.35 * ease;
            points.add(from.add(delta.scale(u))
                .add(side.scale(weave))
                .add(0.0, -sag * ease, 0.0));
        }
        return points;
    }

    private static float nearCamera(Vec3 camera, Vec3 point) {
        // 0 within 1.5 blocks of the camera and rising to 1 at 4.5 blocks, so parts of a band
        // passing right by the viewer thin to nothing.
        return Mth.clamp((float) ((camera.distanceTo(point) - 1.5) / 3.0), 0.0f, 1.0f);
    }

    private static void drawBandVoid(Geo g, List<Vec3> points, double width, float k) {
        int n = points.size();
        double[] widths = new double[n];
        for (int i = 0; i < n; i++) {
            Vec3 point = points.get(i);
            // Widths grow by 0.003 per block of distance, so a band 100 blocks away is 0.3 wider.
            widths[i] = (width + 0.003 * g.camera.distanceTo(point)) * k * nearCamera(g.camera, point);
        }
        g.voidBand(points, widths);
    }

    private static void drawBandLight(Geo g, List<Vec3> points, double width, float k) {
        int n = points.size();
        double[] widths = new double[n];
        float[] fades = new float[n];
        for (int i = 0; i < n; i++) {
            Vec3 point = points.get(i);
            float near = nearCamera(g.camera, point);
            widths[i] = (width + 0.003 * g.camera.distanceTo(point)) * k * near;
            fades[i] = k * near;
        }
        // The halo width is set once from the middle point's distance: 0.9 near the camera plus
        // 0.01 per block, up to 1.2 extra, so 1.4 at 50 blocks.
        double far = g.camera.distanceTo(points.get(n / 2));
        double halo = 0.9 + Math.min(1.2, far * 0.01);
        g.rims(points, widths, halo, fades, PALE.alpha(0.55f), COSMOS.alpha(0.5f));
    }

    private static void renderTetherLight(Geo g, VoidGuardianEntity guardian, List<Vec3> points, float partialTick) {
        tetherLight(g, points, guardian.tickCount + partialTick, guardian.getId(), tetherStrength(guardian, partialTick));
    }

    /** How strongly a tether is drawn: full from two thirds of its reach, times the guardian's presence. */
    private static float tetherStrength(VoidGuardianEntity guardian, float partialTick) {
        // Strength is full once the tether reaches two thirds of the way; at reach 0.4 it is 0.6.
        return Math.min(1.0f, guardian.getClientTether(partialTick) * 1.5f)
            * presence(guardian, partialTick);
    }

    private static void tetherLight(Geo g, List<Vec3> points, float time, int id, float k) {
        drawBandLight(g, points, TETHER_WIDTH, k);
        // seed staggers the sparks per guardian id, in steps of 0.13.
        float seed = (id % 7) * 0.13f;
        for (int s = 0; s < 4; s++) {
            // Four gold sparks travel along the bond a quarter apart, each lap taking about 56
            // ticks; sin(pi u) fades each one in at the root and out at the far end.
            float u = (time * 0.018f + s / 4.0f + seed) % 1.0f;
            Vec3 point = along(points, u);
            float a = Mth.sin((float) Math.PI * u) * k * nearCamera(g.camera, point);
            g.flare(point, 0.3, GOLD.alpha(0.55f * a));
            g.flare(point, 0.1, WHITE.alpha(0.6f * a));
        }
        for (int s = 0; s < 2; s++) {
            // Two slower violet glows travel half a lap apart, about 91 ticks per lap.
            float u = (time * 0.011f + s / 2.0f + seed * 1.7f) % 1.0f;
            Vec3 point = along(points, u);
            float a = Mth.sin((float) Math.PI * u) * k * nearCamera(g.camera, point);
            g.flare(point, 0.75, VIOLET.alpha(0.35f * a));
        }
        // The root, at the servant's end, gets a dark flare and a small ring.
        Vec3 root = points.get(0);
        float near = nearCamera(g.camera, root);
        g.flare(root, 0.9, COSMOS.alpha(0.6f * k * near));
        g.billboardRing(root, 0.45, 0.12, EDGE.alpha(0.5f * k * near), 16);
    }

    private static Vec3 along(List<Vec3> points, float f) {
        // f is clamped and mapped onto the segments. The index is capped at size - 2, so f = 1
        // lands on the last point; with 25 points, f = 0.5 lands on point 12.
        double at = Mth.clamp(f, 0.0f, 1.0f) * (points.size() - 1);
        int i = Math.min(points.size() - 2, (int) at);
        return points.get(i).lerp(points.get(i + 1), at - i);
    }

    private static final class Rift implements Effect {
        private final int guardianId;
        private final net.minecraft.world.phys.Vec3 chest;
        private final int ticks;
        /**
         * Ticks spent closing once the rift stops.
         */
        private static final int CLOSE = 12;
        private int age;
        private int closeAt = -1;

        private Rift(int guardianId, net.minecraft.world.phys.Vec3 chest, int ticks) {
            this.guardianId = guardianId;
            this.chest = chest;
            this.ticks = ticks;
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            // From tick 3, if the guardian is missing from the level, the rift closes quietly
            // without the burst.
            boolean gone = age > 2 && level.getEntity(guardianId) == null;
            // Closing starts at the planned duration or when the guardian disappears, whichever
            // comes first, and only once.
            if (closeAt < 0 && (age >= ticks || gone)) {
                closeAt = age;
                if (!gone) {
                    add(new Flare(chest, 4.0, CLOSE, EDGE));
                    add(new ShockShell(chest, 6.5, 0.6, CLOSE, VIOLET));
                    voidBurst(level, chest, 1.3, 40);
                    addShake(near(chest, 40.0) * 0.5f);
                }
            }
            if (closeAt < 0) {
                // While the rift is open, four particles per tick converge on the chest's vertical
                // line, plus one ink mote.
                for (int i = 0; i < 4; i++) {
                    net.minecraft.world.phys.Vec3 dir = randomDirection();
                    net.minecraft.world.phys.Vec3 far = chest.add(dir.scale(3.0 + RANDOM.nextDouble() * 3.0));
                    net.minecraft.world.phys.Vec3 drift = chest.add(0.0, dir.y * 3.0, 0.0)
                        .subtract(far).scale(0.15);
                    particle(level, i == 0 ? ParticleTypes.END_ROD : ParticleTypes.REVERSE_PORTAL,
                        far.x, far.y, far.z, drift.x, drift.y, drift.z);
                }
                bulk(level, ParticleTypes.SQUID_INK,
                    chest.x + spread(0.4), chest.y + spread(3.0), chest.z + spread(0.4),
                    0.0, 0.0, 0.0);
            }
            // The rift is removed CLOSE ticks after closing began.
            return closeAt >= 0 && age - closeAt >= CLOSE;
        }

        private float open(float partialTick) {
            float lifetime = age + partialTick;
            if (closeAt < 0) {
                // Opening eases in over the whole duration, so the rift is fully open just as it
                // starts to close; closing is linear over CLOSE ticks.
                return easeOut(Math.min(1.0f, lifetime / ticks));
            }
            return 1.0f - Mth.clamp((lifetime - closeAt) / (float) CLOSE, 0.0f, 1.0f);
        }

        private List<List<Vec3>> edges(Vec3 camera, float open, float time) {
            Vec3 view = camera.subtract(chest);
            // side is horizontal and perpendicular to the view, so the slit always faces the
            // camera.
            Vec3 side = Geo.UP.cross(view);
            side = side.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
            double height = 4.6 * open;
            double width = 1.3 * open;
            List<Vec3> left = new ArrayList<>();
            List<Vec3> right = new ArrayList<>();
            for (int i = 0; i <= 14; i++) {
                double f = -1.0 + 2.0 * i / 14.0;
                // Fifteen points run from bottom to top. The half-width follows a circle profile,
                // zero at the ends and widest at the middle, with a wobble between 0.6 and 1.0 of
                // it.
                double pinch = width * Math.sqrt(Math.max(0.0, 1.0 - f * f))
                    * (0.8 + 0.2 * Math.sin(f * 7.0 + time * 0.3));
                net.minecraft.world.phys.Vec3 center = chest.add(0.0, f * height, 0.0);
                left.add(center.add(side.scale(pinch)));
                right.add(center.subtract(side.scale(pinch)));
            }
            return List.of(left, right);
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            float open = open(partialTick);
            if (open <= 0.01f) {
                return;
            }
            List<List<Vec3>> edges = edges(g.camera, open, age + partialTick);
            List<Vec3> left = edges.get(0);
            List<Vec3> right = edges.get(1);
            // Quads between matching left and right points fill the slit with void.
            for (int i = 0; i < left.size() - 1; i++) {
                g.voidQuad(left.get(i), right.get(i), right.get(i + 1), left.get(i + 1));
            }
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float open = open(partialTick);
            if (open <= 0.01f) {
                return;
            }
            List<List<Vec3>> edges = edges(g.camera, open, age + partialTick);
            for (List<Vec3> edge : edges) {
                g.ribbon(edge, 0.16, EDGE.alpha(0.9f * open), false);
                g.ribbon(edge, 0.6, VIOLET.alpha(0.45f * open), false);
            }
            net.minecraft.world.phys.Vec3 from = chest.add(0.0, -4.6 * open, 0.0);
            net.minecraft.world.phys.Vec3 to = chest.add(0.0, 4.6 * open, 0.0);
            g.streak(from, to, 1.8 * open, 1.8 * open,
                VIOLET.alpha(0.18f * open), VIOLET.alpha(0.18f * open));
            g.flare(chest, 2.2 * open, PALE.alpha(0.25f * open));
        }
    }

    private static final class Dissolve implements Effect {
        private final int guardianId;
        private final int ticks;
        private Vec3 last;
        private static final int AFTER = 10;
        private int age;

        private Dissolve(int guardianId, Vec3 chest, int ticks) {
            this.guardianId = guardianId;
            this.ticks = ticks;
            this.last = chest;
        }

        /**
         * Tracks the guardian 4 blocks above its position and keeps the last known point once it
         * is gone; every call updates last.
         */
        private Vec3 at(float partialTick) {
            ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
            VoidGuardianEntity guardian = level == null ? null : guardian(level, guardianId);
            if (guardian != null) {
                last = guardian.getPosition(partialTick).add(0.0, 4.0, 0.0);
            }
            return last;
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            // Read at partial tick 1, the position at the end of this tick.
            Vec3 c = at(1.0f);
            if (age < ticks) {
                for (int i = 0; i < 6; i++) {
                    net.minecraft.world.phys.Vec3 dir = randomDirection();
                    net.minecraft.world.phys.Vec3 far = c.add(dir.x * 3.5, dir.y * 4.0, dir.z * 3.5);
                    net.minecraft.world.phys.Vec3 drift = c.subtract(far).scale(0.14);
                    particle(level, i % 3 == 0 ? ParticleTypes.END_ROD : ParticleTypes.REVERSE_PORTAL,
                        far.x, far.y, far.z, drift.x, drift.y, drift.z);
                }
                bulk(level, ParticleTypes.SQUID_INK,
                    c.x + spread(0.5), c.y - 3.5 + RANDOM.nextDouble() * 7.0, c.z + spread(0.5),
                    0.0, 0.02, 0.0);
            }
            if (age == ticks) {
                add(new Flare(c, 3.0, AFTER, VIOLET));
                voidBurst(level, c, 0.8, 24);
            }
            return age >= ticks + AFTER;
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            float lifetime = age + partialTick;
            Vec3 c = at(partialTick);
            if (lifetime < ticks) {
                // During the dissolve, a void column shortens from 7.8 to 3.9 blocks tall and is
                // widest, 0.7, at half time.
                float p = lifetime / ticks;
                double width = 0.7 * Mth.sin((float) Math.PI * p);
                g.voidStreak(c.add(0.0, -3.9 * (1.0 - p * 0.5), 0.0),
                    c.add(0.0, 3.9 * (1.0 - p * 0.5), 0.0),
                    width, width);
            } else {
                // Afterwards a 1.4-block orb shrinks to nothing over AFTER ticks.
                g.voidOrb(c, 1.4 * Math.max(0.0, 1.0 - (lifetime - ticks) / (float) AFTER));
            }
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float lifetime = age + partialTick;
            float p = Mth.clamp(lifetime / ticks, 0.0f, 1.0f);
            Vec3 c = at(partialTick);
            float fade = lifetime < ticks ? 1.0f : Math.max(0.0f, 1.0f - (lifetime - ticks) / (float) AFTER);
            // A ring collapses from 4.7 to 0.2 blocks while a line of light shortens to nothing.
            g.billboardRing(c, 4.5 * (1.0 - easeOut(p)) + 0.2, 0.35, EDGE.alpha(0.7f * fade), 40);
            g.streak(c.add(0.0, -4.0 * (1.0f - p), 0.0),
                c.add(0.0, 4.0 * (1.0f - p), 0.0),
                0.12, 0.12, EDGE.alpha(0.8f * fade), EDGE.alpha(0.8f * fade));
            g.flare(c, 2.0 + 1.5 * p, VIOLET.alpha(0.4f * fade));
        }
    }

    private static final class TetherSnap implements Effect {
        private final int bossId;
        private final Vec3 chest;
        private final Vec3 heart;
        private final Vec3 cut;
        // Horizontal and across the tether: the loose ends whip sideways.
        private final Vec3 side;
        private final Vec3[] sparks = new Vec3[18];
        private int age;
        private static final int LIFE = 26;

        private TetherSnap(ClientLevel level, int bossId, Vec3 chest, Vec3 heart) {
            this.bossId = bossId;
            this.chest = chest;
            this.heart = heart;
            // The break point lies 45 percent of the way from chest to heart.
            this.cut = chest.lerp(heart, 0.45);
            Vec3 s = heart.subtract(chest).cross(Geo.UP);
            this.side = s.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : s.normalize();
            for (int i = 0; i < sparks.length; i++) {
                // Each spark has a speed of 0.25 to 0.6, multiplied by the spark clock in
                // renderGlow.
                sparks[i] = randomDirection().scale(0.25 + RANDOM.nextDouble() * 0.35);
            }

            // The sever: where the cable is cut.
            add(new Flare(cut, 3.2, 12, EDGE));
            add(new Shatter(cut, heart.subtract(chest).normalize(), 14));
            add(new ShockShell(cut, 3.0, 0.4, 10, PALE));
            // At the chest end.
            add(new Flare(chest, 2.4, 10, VIOLET));
            add(new ShockShell(chest, 3.5, 0.5, 12, VIOLET));
            // At the heart end.
            add(new Flare(heart, 3.0, 14, EDGE));
            add(new ShockShell(heart, 6.0, 0.6, 14, EDGE));

            for (int i = 0; i < 30; i++) {
                Vec3 d = randomDirection();
                Vec3 v = d.scale(0.35);
                particle(level, i % 3 == 0 ? GOLD_DUST : i % 3 == 1 ? ParticleTypes.END_ROD : ParticleTypes.REVERSE_PORTAL,
                        cut.x, cut.y, cut.z, v.x, v.y, v.z);
                if (i % 2 == 0) {
                    particle(level, ParticleTypes.END_ROD, heart.x + d.x * 2.0, heart.y + d.y * 2.0, heart.z + d.z * 2.0,
                            d.x * 0.2, d.y * 0.2, d.z * 0.2);
                }
            }

            addShake(near(cut, 30.0) * 0.5f);
            farBoom(cut, SoundEvents.CHAIN_BREAK, 5.0f, 0.5f);
        }

        /**
         * The heart end follows the boss while it is loaded, else stays at the point that was
         * sent.
         */
        private Vec3 heartNow(float partialTick) {
            Vec3 now = heartOf(Minecraft.getInstance().level, bossId, partialTick);
            return now != null ? now : heart;
        }

        @Override
        public boolean tick(ClientLevel level) {
            return ++age >= LIFE;
        }

        // One half of the severed tether: its loose end retracts from the cut towards the
        // root, whipping sideways as it goes; the root end stays fixed.
        private List<Vec3> half(Vec3 root, float back, float t) {
            // The loose end eases back from the cut to the root over back ticks. The whip is zero
            // at the root, grows along the half and dies away as the end retracts.
            float f = easeOut(Mth.clamp(t / back, 0.0f, 1.0f));
            Vec3 end = cut.lerp(root, f);
            List<Vec3> points = new ArrayList<>();
            for (int i = 0; i <= 10; i++) {
                double s = i / 10.0;
                double whip = Math.sin(t * 1.3 + s * 6.0) * (1.0 - f) * 1.4 * s;
                points.add(root.lerp(end, s).add(side.scale(whip)).add(0.0, -whip * 0.4, 0.0));
            }
            return points;
        }

        private float fade(float t) {
            return Math.max(0.0f, 1.0f - t / LIFE);
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            float t = age + partialTick;
            float k = fade(t);
            if (k <= 0.0f) {
                return;
            }
            // Strength 1 is passed so that only nearCamera and the shrinking width thin the void
            // halves.
            drawBandVoid(g, half(chest, 10.0f, t), 0.3 * k, 1.0f);
            drawBandVoid(g, half(heartNow(partialTick), 7.0f, t), 0.3 * k, 1.0f);
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float t = age + partialTick;
            float k = fade(t);
            if (k <= 0.0f) {
                return;
            }
            drawBandLight(g, half(chest, 10.0f, t), 0.3, k);
            drawBandLight(g, half(heartNow(partialTick), 7.0f, t), 0.3, k);
            for (Vec3 v : sparks) {
                // The factor t(1 - t/52)*2 reaches its peak of 26 at t = 26, the end of the
                // effect, so the sparks slow and come to rest as it ends; a spark of speed 0.4
                // ends 10.4 blocks out.
                Vec3 p = cut.add(v.scale(t * (1.0 - t / 52.0) * 2.0));
                g.flare(p, 0.3, GOLD.alpha(0.7f * k));
                g.flare(p, 0.1, WHITE.alpha(0.7f * k));
            }
        }
    }

    // Emits camera-relative geometry; coloured triangles are drawn double-sided, each
    // vertex with its own colour so shapes can fade from a bright core to nothing.
    private static final class Geo {
        /**
         * Shared vertical axis, used as the default normal and the fallback direction throughout.
         */
        static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

        private final VertexConsumer consumer;
        final Vec3 camera;
        private final Vec3 left;
        private final Vec3 up;

        VertexConsumer consumer() {
            return consumer;
        }
        /**
         * left and up are the camera's screen axes in world space, and camera is the origin
         * subtracted from every vertex.
         */
        private Geo(VertexConsumer consumer, Vec3 camera, Vec3 left, Vec3 up) {
            this.consumer = consumer;
            this.camera = camera;
            this.left = left;
            this.up = up;
        }

        private void vertex(Vec3 p, Rgba k) {
            // Positions become camera-relative floats, which keeps precision far from the world
            // origin.
            consumer.addVertex((float) (p.x - camera.x), (float) (p.y - camera.y), (float) (p.z - camera.z))
                    .setColor(k.r, k.g, k.b, k.a);
        }

        private void point(Vec3 p) {
            // Void geometry sends positions only, with no colour.
            consumer.addVertex((float) (p.x - camera.x), (float) (p.y - camera.y), (float) (p.z - camera.z));
        }

        /**
         * Each triangle is emitted twice with opposite windings, so it shows from either side.
         */
        void tri(Vec3 a, Vec3 b, Vec3 c, Rgba ka, Rgba kb, Rgba kc) {
            vertex(a, ka);
            vertex(b, kb);
            vertex(c, kc);
            vertex(a, ka);
            vertex(c, kc);
            vertex(b, kb);
        }

        /**
         * A quad is split along a-c into two double-sided triangles, each corner keeping its own
         * colour.
         */
        void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, Rgba ka, Rgba kb, Rgba kc, Rgba kd) {
            tri(a, b, c, ka, kb, kc);
            tri(a, c, d, ka, kc, kd);
        }

        /**
         * Returns two unit vectors perpendicular to the normal and to each other. A near-vertical
         * normal is crossed with +X instead of UP, avoiding a zero vector.
         */
        static Vec3[] basis(Vec3 normal) {
            Vec3 n = normal.normalize();
            Vec3 u = Math.abs(n.y) < 0.99 ? n.cross(UP).normalize() : n.cross(new Vec3(1.0, 0.0, 0.0)).normalize();
            Vec3 w = n.cross(u).normalize();
            return new Vec3[] {u, w};
        }

        private Vec3 toCamera(Vec3 p) {
            return camera.subtract(p);
        }

        // Flat ring on an arbitrary plane, blending from kIn at the inner radius to kOut at
        // the outer one.
        void ring(Vec3 center, Vec3 normal, double rIn, double rOut, int segments, Rgba kIn, Rgba kOut) {
            Vec3[] b = basis(normal);
            ringIn(center, b[0], b[1], rIn, rOut, segments, kIn, kOut);
        }

        /**
         * Each segment is a quad from inner to outer radius, coloured kIn inside and kOut outside;
         * a ring from radius 0 with a clear kIn becomes a disc that brightens toward its edge.
         */
        private void ringIn(Vec3 center, Vec3 u, Vec3 w, double rIn, double rOut, int segments, Rgba kIn, Rgba kOut) {
            for (int i = 0; i < segments; i++) {
                double a0 = Math.PI * 2.0 * i / segments;
                double a1 = Math.PI * 2.0 * (i + 1) / segments;
                Vec3 d0 = u.scale(Math.cos(a0)).add(w.scale(Math.sin(a0)));
                Vec3 d1 = u.scale(Math.cos(a1)).add(w.scale(Math.sin(a1)));
                quad(center.add(d0.scale(rIn)), center.add(d0.scale(rOut)),
                        center.add(d1.scale(rOut)), center.add(d1.scale(rIn)),
                        kIn, kOut, kOut, kIn);
            }
        }

        // Ring on an arbitrary plane, brightest at its radius and fading out on both sides.
        void softRing(Vec3 center, Vec3 normal, double radius, double width, Rgba k, int segments) {
            Rgba clear = k.alpha(0.0f);
            // The two halves meet at radius in full colour and fade to clear at radius - width and
            // radius + width; the inner edge is clamped at 0.
            ring(center, normal, Math.max(0.0, radius - width), radius, segments, clear, k);
            ring(center, normal, radius, radius + width, segments, k, clear);
        }

        // Circle lying flat on the screen, so it is the same wherever it is looked from.
        void billboardRing(Vec3 center, double radius, double width, Rgba k, int segments) {
            Rgba clear = k.alpha(0.0f);
            // Uses the camera's left and up axes instead of a basis, so the circle stays round on
            // screen.
            ringIn(center, Geo.this.left, Geo.this.up, Math.max(0.0, radius - width), radius, segments, clear, k);
            ringIn(center, Geo.this.left, Geo.this.up, radius, radius + width, segments, k, clear);
        }

        // The screen-aligned flare: a bright spot always facing the camera.
        void flare(Vec3 center, double radius, Rgba k) {
            int segments = 16;
            Rgba clear = k.alpha(0.0f);
            for (int i = 0; i < segments; i++) {
                double a0 = Math.PI * 2.0 * i / segments;
                double a1 = Math.PI * 2.0 * (i + 1) / segments;
                Vec3 rimA = center.add(Geo.this.left.scale(Math.cos(a0) * radius))
                        .add(Geo.this.up.scale(Math.sin(a0) * radius));
                Vec3 rimB = center.add(Geo.this.left.scale(Math.cos(a1) * radius))
                        .add(Geo.this.up.scale(Math.sin(a1) * radius));
                // Each of the 16 wedges is bright at the centre and clear at the rim.
                tri(center, rimA, rimB, k, clear, clear);
            }
        }

        // Streak from one point to another, with a width and a colour at each end.
        void streak(Vec3 from, Vec3 to, double widthFrom, double widthTo, Rgba kFrom, Rgba kTo) {
            Vec3 direction = to.subtract(from);
            if (direction.lengthSqr() < 1.0E-8) {
                return;
            }
            // side is perpendicular to both the streak and the line to its midpoint, so the strip
            // faces the camera. A streak pointing straight at the camera falls back to crossing
            // with UP, and one that is also vertical is skipped.
            Vec3 side = direction.cross(toCamera(from.add(to).scale(0.5)));
            if (side.lengthSqr() < 1.0E-8) {
                side = direction.cross(UP);
            }
            if (side.lengthSqr() < 1.0E-8) {
                return;
            }
            side = side.normalize();
            strip(from, to, side, side, widthFrom, widthTo, kFrom, kTo);
        }

        private void strip(Vec3 from, Vec3 to, Vec3 sideFrom, Vec3 sideTo, double widthFrom, double widthTo, Rgba kFrom, Rgba kTo) {
            Rgba clearFrom = kFrom.alpha(0.0f);
            Rgba clearTo = kTo.alpha(0.0f);
            // Each half fades from full colour on the centre line to clear at its outer edge,
            // giving a streak a soft profile.
            quad(from.add(sideFrom.scale(widthFrom)), from, to, to.add(sideTo.scale(widthTo)),
                    clearFrom, kFrom, kTo, clearTo);
            quad(from, from.subtract(sideFrom.scale(widthFrom)), to.subtract(sideTo.scale(widthTo)), to,
                    kFrom, clearFrom, clearTo, kTo);
        }

        // Flat bar of uniform colour, lying across the given normal.
        void flatBar(Vec3 from, Vec3 to, Vec3 normal, double width, Rgba k) {
            // The bar lies in the plane of the given normal, and width is half its total width.
            Vec3 side = to.subtract(from).cross(normal);
            if (side.lengthSqr() < 1.0E-8) {
                return;
            }
            side = side.normalize().scale(width);
            quad(from.add(side), from.subtract(side), to.subtract(side), to.add(side), k, k, k, k);
        }

        // Ribbon through a chain of points, turned to the camera, optionally narrowing and
        // fading out towards the first point.
        void ribbon(List<Vec3> points, double width, Rgba color, boolean fadeTail) {
            int n = points.size();
            if (n < 2) {
                return;
            }
            Vec3[] sides = new Vec3[n];
            for (int i = 0; i < n; i++) {
                // Tangents use the neighbours on either side, one-sided at the ends, and each side
                // vector faces the camera from its own point.
                Vec3 tangent = points.get(Math.min(n - 1, i + 1)).subtract(points.get(Math.max(0, i - 1)));
                Vec3 side = tangent.cross(toCamera(points.get(i)));
                sides[i] = side.lengthSqr() < 1.0E-8 ? UP : side.normalize();
            }
            for (int i = 0; i < n - 1; i++) {
                // With fadeTail, width and alpha rise linearly from 0 at the first point to full
                // at the last.
                float k0 = fadeTail ? (float) i / (n - 1) : 1.0f;
                float k1 = fadeTail ? (float) (i + 1) / (n - 1) : 1.0f;
                strip(points.get(i), points.get(i + 1), sides[i], sides[i + 1], width * k0, width * k1,
                        color.alpha(k0), color.alpha(k1));
            }
        }

        /**
         * The same camera-facing side vectors as ribbon, shared by rims and voidBand.
         */
        private Vec3[] sides(List<Vec3> points) {
            int n = points.size();
            Vec3[] sides = new Vec3[n];
            for (int i = 0; i < n; i++) {
                Vec3 tangent = points.get(Math.min(n - 1, i + 1)).subtract(points.get(Math.max(0, i - 1)));
                Vec3 side = tangent.cross(toCamera(points.get(i)));
                sides[i] = side.lengthSqr() < 1.0E-8 ? UP : side.normalize();
            }
            return sides;
        }

        // Glowing rims along both sides of a band: a bright edge at the band's border and a
        // halo fading out beyond it.
        void rims(List<Vec3> points, double[] widths, double halo, float[] fades, Rgba edge, Rgba glow) {
            int n = points.size();
            if (n < 2) {
                return;
            }
            Vec3[] sides = sides(points);
            for (int i = 0; i < n - 1; i++) {
                Vec3 a = points.get(i);
                Vec3 b = points.get(i + 1);
                // The per-point fade scales the edge and glow colours' own alpha, so the rims thin
                // out wherever the band does.
                Rgba ea = edge.alpha(fades[i]);
                Rgba eb = edge.alpha(fades[i + 1]);
                Rgba ga = glow.alpha(fades[i]);
                Rgba gb = glow.alpha(fades[i + 1]);
                // Both sides of the band are drawn by flipping the side vector's sign.
                for (int sign = -1; sign <= 1; sign += 2) {
                    Vec3 sa = sides[i].scale(sign);
                    Vec3 sb = sides[i + 1].scale(sign);
                    double wa = widths[i];
                    double wb = widths[i + 1];
                    // Bright edge, fading in from half the width up to the band's border.
                    quad(a.add(sa.scale(wa * 0.5)), a.add(sa.scale(wa)),
                            b.add(sb.scale(wb)), b.add(sb.scale(wb * 0.5)),
                            ea.alpha(0.0f), ea, eb, eb.alpha(0.0f));
                    // Outer face: coloured on the band's side, transparent at its own far edge.
                    quad(a.add(sa.scale(wa)), a.add(sa.scale(wa + halo)),
                            b.add(sb.scale(wb + halo)), b.add(sb.scale(wb)),
                            ga, ga.alpha(0.0f), gb.alpha(0.0f), gb);
                }
            }
        }

        // Uncoloured band of varying width, drawn from both sides; segments whose ends are
        // both near zero width are skipped.
        void voidBand(List<Vec3> points, double[] widths) {
            int n = points.size();
            if (n < 2) {
                return;
            }
            Vec3[] sides = sides(points);
            for (int i = 0; i < n - 1; i++) {
                // Segments where both ends are at most 0.005 wide are skipped; these are where
                // nearCamera has thinned the band beside the viewer.
                if (widths[i] <= 0.005 && widths[i + 1] <= 0.005) {
                    continue;
                }
                Vec3 a = points.get(i);
                Vec3 b = points.get(i + 1);
                voidQuad(a.add(sides[i].scale(widths[i])), a.subtract(sides[i].scale(widths[i])),
                        b.subtract(sides[i + 1].scale(widths[i + 1])), b.add(sides[i + 1].scale(widths[i + 1])));
            }
        }

        // Uncoloured quad emitted in both windings, so it shows from either side.
        void voidQuad(Vec3 a, Vec3 b, Vec3 c, Vec3 d) {
            // The four corners, then the same four reversed, so the void quad shows from either
            // side.
            point(a);
            point(b);
            point(c);
            point(d);
            point(d);
            point(c);
            point(b);
            point(a);
        }

        // Screen-aligned disc of uncoloured geometry.
        void voidOrb(Vec3 center, double radius) {
            if (radius <= 0.01) {
                return;
            }
            int segments = 18;
            for (int i = 0; i < segments; i++) {
                double a0 = Math.PI * 2.0 * i / segments;
                double a1 = Math.PI * 2.0 * (i + 1) / segments;
                Vec3 rimA = center.add(left.scale(Math.cos(a0) * radius)).add(up.scale(Math.sin(a0) * radius));
                Vec3 rimB = center.add(left.scale(Math.cos(a1) * radius)).add(up.scale(Math.sin(a1) * radius));
                // Repeating rimB folds each quad into a triangle, giving an 18-wedge disc that
                // faces the camera.
                voidQuad(center, rimA, rimB, rimB);
            }
        }

        // Uncoloured latitude-longitude sphere, solid from any direction.
        void voidSphere(Vec3 center, double radius, int slices, int stacks) {
            if (radius <= 0.01) {
                return;
            }
            // Latitudes run from -pi/2 to pi/2 in stacks steps and longitudes around in slices
            // steps, and each cell is a double-sided quad.
            for (int i = 0; i < stacks; i++) {
                double t0 = Math.PI * i / stacks - Math.PI / 2.0;
                double t1 = Math.PI * (i + 1) / stacks - Math.PI / 2.0;
                for (int j = 0; j < slices; j++) {
                    double a0 = Math.PI * 2.0 * j / slices;
                    double a1 = Math.PI * 2.0 * (j + 1) / slices;
                    voidQuad(sphere(center, radius, t0, a0), sphere(center, radius, t0, a1),
                            sphere(center, radius, t1, a1), sphere(center, radius, t1, a0));
                }
            }
        }

        private static Vec3 sphere(Vec3 c, double r, double lat, double lon) {
            return new Vec3(c.x + r * Math.cos(lat) * Math.cos(lon), c.y + r * Math.sin(lat),
                    c.z + r * Math.cos(lat) * Math.sin(lon));
        }

        // Void streak: one void quad between two points.
        void voidStreak(Vec3 from, Vec3 to, double widthFrom, double widthTo) {
            Vec3 direction = to.subtract(from);
            if (direction.lengthSqr() < 1.0E-8) {
                return;
            }
            // Unlike streak, there is no UP fallback, so a void streak aimed straight at the
            // camera draws nothing.
            Vec3 side = direction.cross(toCamera(from.add(to).scale(0.5)));
            if (side.lengthSqr() < 1.0E-8) {
                return;
            }
            side = side.normalize();
            voidQuad(from.add(side.scale(widthFrom)), from.subtract(side.scale(widthFrom)),
                    to.subtract(side.scale(widthTo)), to.add(side.scale(widthTo)));
        }

        // Flat void disc on an arbitrary plane.
        void voidDisc(Vec3 center, Vec3 normal, double radius, int segments) {
            if (radius <= 0.01) {
                return;
            }
            Vec3[] b = basis(normal);
            for (int i = 0; i < segments; i++) {
                double a0 = Math.PI * 2.0 * i / segments;
                double a1 = Math.PI * 2.0 * (i + 1) / segments;
                Vec3 rimA = center.add(b[0].scale(Math.cos(a0) * radius)).add(b[1].scale(Math.sin(a0) * radius));
                Vec3 rimB = center.add(b[0].scale(Math.cos(a1) * radius)).add(b[1].scale(Math.sin(a1) * radius));
                voidQuad(center, rimA, rimB, rimB);
            }
        }

        // Void ribbon widening from nothing at the first point to the full width at the last.
        void voidRibbon(List<Vec3> points, double width) {
            int n = points.size();
            for (int i = 0; i < n - 1; i++) {
                // Width grows linearly from 0 at the first point to width at the last; with fewer
                // than two points nothing is drawn.
                double k0 = width * i / (n - 1);
                double k1 = width * (i + 1) / (n - 1);
                voidStreak(points.get(i), points.get(i + 1), k0, k1);
            }
        }
    }

    /**
     * Shards flying out from a point.
     */
    private static final class Shatter implements Effect {
        private final Vec3[] pos;
        private final Vec3[] vel;
        private final Vec3[] spin;
        private int age;

        private Shatter(Vec3 at, Vec3 bias, int count) {
            this.pos = new Vec3[count];
            this.vel = new Vec3[count];
            this.spin = new Vec3[count];
            for (int i = 0; i < count; i++) {
                // All shards start at the same point. Each velocity is a random direction leaning
                // 0.4 toward bias, at 0.25 to 0.6 blocks per tick.
                pos[i] = at;
                vel[i] = randomDirection().add(bias.scale(0.4)).normalize()
                        .scale(0.25 + RANDOM.nextDouble() * 0.35);
                spin[i] = randomDirection();
            }
        }

        @Override
        public boolean tick(ClientLevel level) {
            for (int i = 0; i < pos.length; i++) {
                pos[i] = pos[i].add(vel[i]);
                // Each tick, velocity keeps 86 percent and gains 0.01 downward, so shards slow
                // down and arc toward the ground.
                vel[i] = vel[i].scale(0.86).add(0, -0.01, 0);
            }
            return ++age >= LIFE;
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            // The void pass draws only every second shard and shrinks it over the life; the glow
            // pass draws all of them at a fixed length.
            for (int i = 0; i < pos.length; i += 2) {
                Vec3 p = pos[i].add(vel[i].scale(partialTick));
                Vec3 d = spin[i].scale(0.35 * (1.0 - age / (double) LIFE));
                g.voidStreak(p.subtract(d), p.add(d), 0.12, 0.0);
            }
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float k = 1.0F - Mth.clamp((age + partialTick) / LIFE, 0.0F, 1.0F);
            for (int i = 0; i < pos.length; i++) {
                Vec3 p = pos[i].add(vel[i].scale(partialTick));
                Vec3 d = spin[i].scale(0.45);
                g.streak(p.subtract(d), p.add(d), 0.1, 0.02,
                        EDGE.alpha(k), VIOLET.alpha(0.6F * k));
            }
        }

        /**
         * Shards last 18 ticks.
         */
        private static final int LIFE = 18;
    }

    /**
     * The blink: collapse at the departure point, drag, rebuild at the arrival point.
     */
    private static final class VoidStep implements Effect {
        private final Vec3 from;
        private final Vec3 to;
        private int age;

        private VoidStep(Vec3 from, Vec3 to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public boolean tick(ClientLevel level) {
            return ++age >= LIFE;
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            float t = age + partialTick;
            // collapse at the departure point
            g.voidOrb(from, 2.4 * Math.max(0.0, 1.0 - t / 6.0));
            // rushing wake between the two points
            if (t < 4.0F) {
                // The void wake lasts 4 ticks and its light 5.
                g.voidStreak(from, to, 0.25 * (1.0F - t / 4.0F), 0.25 * (1.0F - t / 4.0F));
            }
            // rebuild at the arrival point: small, then swelling, then settling
            double out = t < 3.0F ? 2.6 * t / 3.0 : 2.6 * Math.max(0.0, 1.0 - (t - 3.0F) / 7.0F);
            // The arrival orb grows to 2.6 blocks in 3 ticks, then shrinks to nothing by tick 10.
            g.voidOrb(to, out);
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float t = age + partialTick;
            // f spans the whole 16-tick life and drives the arrival rings' growth; their
            // brightness b holds until tick 2 and then fades over 12 ticks.
            float f = t / LIFE;
            // collapse flash
            float a = 1.0F - Mth.clamp(t / 6.0F, 0.0F, 1.0F);
            g.billboardRing(from, 2.4 * a + 0.1, 0.4, EDGE.alpha(a), 32);
            // wake streaks between the two points
            if (t < 5.0F) {
                float k = 1.0F - t / 5.0F;
                g.streak(from, to, 0.35 * k, 0.35 * k, VIOLET.alpha(0.8F * k), VIOLET.alpha(0.8F * k));
                g.streak(from, to, 0.08, 0.08, WHITE.alpha(k), WHITE.alpha(k));
            }
            // the rebuilt body's light
            float b = 1.0F - Mth.clamp((t - 2.0F) / 12.0F, 0.0F, 1.0F);
            g.billboardRing(to, 1.0 + 6.0 * easeOut(f), 0.5, VIOLET.alpha(0.8F * b), 40);
            // The ground ring sits 3.4 below the lifted point, 0.2 above the position that was
            // given to blink.
            g.softRing(to.add(0, -3.4, 0), Geo.UP, 1.0 + 5.0 * easeOut(f), 0.6,
                    PALE.alpha(0.6F * b), 40);
            g.flare(to, 3.0, EDGE.alpha(0.5F * b));
        }

        private static final int LIFE = 16;
    }

    /**
     * Void gathering at the right claw: particles converge into the claw and a
     * growing ball swells there. Tracks the claw for the whole charge.
     */
    private static final class ClawCharge implements Effect {
        private final int guardianId;
        private final int ticks;
        private int age;

        private ClawCharge(int guardianId, int ticks) {
            this.guardianId = guardianId;
            this.ticks = ticks;
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            // The charge ends when the guardian is gone, more than a tick past the charge time,
            // or, from tick 3, when its action is no longer the strike.
            VoidGuardianEntity guardian = guardian(level, guardianId);
            // stop once the charge time is over or the guardian has left this action
            if (guardian == null || age > ticks + 1
                    || (age > 2 && guardian.getClientAction() != VoidGuardianEntity.ACTION_STRIKE)) {
                return true;
            }
            Vec3 claw = rightClaw(guardian);
            // a few particles fall from around the claw into it
            for (int i = 0; i < 3; i++) {
                Vec3 d = randomDirection();
                Vec3 p = claw.add(d.scale(2.0 + RANDOM.nextDouble() * 2.0));
                // Particles spawn 2 to 4 blocks out and move 20 percent of the gap toward the claw
                // each tick.
                Vec3 v = claw.subtract(p).scale(0.2);
                particle(level, i == 0 ? ParticleTypes.END_ROD : ParticleTypes.REVERSE_PORTAL,
                        p.x, p.y, p.z, v.x, v.y, v.z);
            }
            return false;
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            VoidGuardianEntity guardian = Minecraft.getInstance().level == null ? null
                    : guardian(Minecraft.getInstance().level, guardianId);
            if (guardian == null) {
                return;
            }
            float f = Mth.clamp((age + partialTick) / ticks, 0.0F, 1.0F);
            // The void ball grows from 0.25 to 0.8 blocks across the charge.
            g.voidOrb(rightClaw(guardian), 0.25 + 0.55 * f);
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            VoidGuardianEntity guardian = Minecraft.getInstance().level == null ? null
                    : guardian(Minecraft.getInstance().level, guardianId);
            if (guardian == null) {
                return;
            }
            float t = age + partialTick;
            float f = Mth.clamp(t / ticks, 0.0F, 1.0F);
            Vec3 claw = rightClaw(guardian);
            // a bright focus that swells
            g.billboardRing(claw, 0.3 + 0.6 * f, 0.15, EDGE.alpha(0.9F), 24);
            g.flare(claw, 1.0 + 2.0 * f, VIOLET.alpha(0.3F + 0.5F * f));
            // rings collapsing inward, gathering
            for (int i = 0; i < 3; i++) {
                // Three rings a third of a cycle apart shrink from 3.9 to 0.4 blocks and brighten
                // as they close; a cycle takes about 8 ticks.
                float phase = (t * 0.12F + i / 3.0F) % 1.0F;
                g.billboardRing(claw, (1.0F - phase) * 3.5 + 0.4, 0.12 + 0.2 * (1.0F - phase),
                        VIOLET.alpha(phase * 0.7F), 28);
            }
            // threads reaching in from around the claw, sliding into it
            for (int i = 0; i < 6; i++) {
                double angle = t * 0.15 + i * Math.PI / 3.0;
                // Six threads revolve around the claw, and their height wobbles at a different
                // rate.
                Vec3 out = new Vec3(Math.cos(angle), Math.sin(angle * 0.7) * 0.6, Math.sin(angle)).normalize();
                g.streak(claw.add(out.scale(3.5)), claw.add(out.scale(0.6)), 0.04, 0.14,
                        VIOLET.alpha(0.0F), EDGE.alpha(0.6F * f));
            }
        }
    }

    /**
     * The trail left by the right claw's swing.
     */
    private static final class ClawTear implements Effect {
        private final int guardianId;
        private final Vec3 from;
        private final Vec3 to;
        private final int ticks;
        private final List<Vec3> trail = new ArrayList<>();
        private final List<Integer> born = new ArrayList<>();
        private int age;

        private ClawTear(int guardianId, Vec3 from, Vec3 to, int ticks) {
            this.guardianId = guardianId;
            this.from = from;
            this.to = to;
            this.ticks = ticks;
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            VoidGuardianEntity guardian = guardian(level, guardianId);
            // Claw samples are taken while the guardian exists, until two ticks after the dash.
            if (guardian != null && age <= ticks + 2) {
                Vec3 claw = rightClaw(guardian);
                // A new point is added only once the claw has moved more than 0.2 blocks (0.04
                // squared), so a still claw does not pile up points.
                if (trail.isEmpty() || trail.get(trail.size() - 1).distanceToSqr(claw) > 0.04) {
                    trail.add(claw);
                    born.add(age);
                }
                bulk(level, ParticleTypes.REVERSE_PORTAL, claw.x, claw.y, claw.z, 0, 0, 0);
            }
            // Points older than FADE ticks are dropped from the front, so the trail shortens from
            // its oldest end.
            while (!born.isEmpty() && age - born.get(0) > FADE) {
                born.remove(0);
                trail.remove(0);
            }
            // The tear is removed only after the dash plus FADE plus 4 ticks, and only once every
            // point has aged out.
            return age > ticks + FADE + 4 && trail.isEmpty();
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            if (trail.size() >= 2) {
                g.voidRibbon(trail, 0.35);
            }
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            if (trail.size() >= 2) {
                g.ribbon(trail, 0.6, VIOLET.alpha(0.8F), true);
                g.ribbon(trail, 0.12, WHITE.alpha(0.9F), true);
            }
            // The side marks fade out over ticks + 4.
            float k = 1.0F - Mth.clamp((age + partialTick) / (ticks + 4.0F), 0.0F, 1.0F);
            if (k > 0) {
                // long pale claw marks fading behind the gash
                Vec3 dir = to.subtract(from);
                Vec3 side = dir.cross(Geo.UP);
                side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
                for (int i = -2; i <= 2; i++) {
                    // Five marks 0.9 apart across the path; the odd offsets are moved 1.5 blocks,
                    // up for +1 and down for -1.
                    Vec3 o = side.scale(i * 0.9).add(0, (i % 2) * 1.5, 0);
                    g.streak(from.add(o), to.add(o), 0.02, 0.08, PALE.alpha(0.0F), PALE.alpha(0.35F * k));
                }
            }
        }

        private static final int FADE = 9;
    }

    /**
     * An X of void cutting across the cast point.
     */
    private static final class SlashCross implements Effect {
        private final Vec3 at;
        private final Vec3 a;
        private final Vec3 b;
        private int age;

        private SlashCross(Vec3 at, Vec3 dir) {
            this.at = at;
            // A near-zero dir falls back to +Z.
            Vec3 d = dir.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : dir.normalize();
            Vec3[] basis = Geo.basis(d);
            // The two arms are the diagonals of the plane perpendicular to the strike direction,
            // at right angles to each other.
            this.a = basis[0].add(basis[1]).normalize();
            this.b = basis[0].subtract(basis[1]).normalize();
        }

        @Override
        public boolean tick(ClientLevel level) {
            return ++age >= LIFE;
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            float f = Mth.clamp((age + partialTick) / LIFE, 0.0F, 1.0F);
            // The arms reach full length within the first quarter of the 14-tick life, while their
            // width shrinks to 0.
            double len = 1.8 * easeOut(Math.min(1.0F, f * 4.0F));
            double w = 0.22 * (1.0F - f);
            g.voidStreak(at.subtract(a.scale(len)), at.add(a.scale(len)), w, w);
            g.voidStreak(at.subtract(b.scale(len)), at.add(b.scale(len)), w, w);
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float f = Mth.clamp((age + partialTick) / LIFE, 0.0F, 1.0F);
            float k = 1.0F - f;
            double len = 2.1 * easeOut(Math.min(1.0F, f * 4.0F));
            for (Vec3 d : new Vec3[]{a, b}) {
                g.streak(at.subtract(d.scale(len)), at.add(d.scale(len)), 0.5 * k, 0.5 * k,
                        VIOLET.alpha(0.8F * k), VIOLET.alpha(0.8F * k));
                g.streak(at.subtract(d.scale(len)), at.add(d.scale(len)), 0.1, 0.1,
                        WHITE.alpha(k), WHITE.alpha(k));
            }
        }

        private static final int LIFE = 14;
    }

    // ====================================================================
    // Lances (persistent, keyed)
    // ====================================================================

    /**
     * A lance swelling in its slot, turning to its target while it grows.
     */
    private static final class LanceForm implements Effect {
        private final int lanceId;
        private final Vec3 at;
        private final int guardianId;
        private final int targetId;
        private final int ticks;
        private int age;
        /**
         * Set when lanceFire takes over, which ends this form on its next tick.
         */
        boolean done;
        /**
         * Aim direction, updated every tick; it starts along +Z.
         */
        Vec3 dir = new Vec3(0, 0, 1);

        private LanceForm(int lanceId, Vec3 at, int guardianId, int targetId, int ticks) {
            this.lanceId = lanceId;
            this.at = at;
            this.guardianId = guardianId;
            this.targetId = targetId;
            this.ticks = ticks;
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            // keep turning toward the target, or along the guardian's facing without one
            Entity target = targetId < 0 ? null : level.getEntity(targetId);
            // The lance tracks the target's bounding-box centre. Without a target it points level
            // along the guardian's body yaw, and with neither it keeps its last direction.
            if (target != null) {
                Vec3 to = target.getBoundingBox().getCenter().subtract(at);
                if (to.lengthSqr() > 1.0e-4) {
                    dir = to.normalize();
                }
            } else {
                VoidGuardianEntity guardian = guardian(level, guardianId);
                if (guardian != null) {
                    dir = Vec3.directionFromRotation(0.0F, guardian.getYRot());
                }
            }
            if (age % 2 == 0) {
                bulk(level, ParticleTypes.END_ROD, at.x + spread(0.4), at.y + spread(0.4),
                        at.z + spread(0.4), 0, 0, 0);
            }
            // Without a fire message, the form ends on its own 12 ticks after its form time.
            return done || age > ticks + 12;
        }

        @Override
        public void onRemoved() {
            // The two-argument remove drops the entry only while it still maps to this form, so a
            // newer form under the same id survives.
            FORMING.remove(lanceId, this);
        }

        private float grown(float partialTick) {
            // The lance grows to full size in 8 ticks, whatever the form time.
            return easeOut(Mth.clamp((age + partialTick) / 8.0F, 0.0F, 1.0F));
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            drawLanceVoid(g, at, dir, 3.4 * grown(partialTick));
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float k = grown(partialTick);
            float t = age + partialTick;
            drawLanceLight(g, at, dir, 3.4 * k, k);
            // a pulsing ring around the lance's tail
            g.softRing(at, dir, 0.55 + 0.1 * Mth.sin(t * 0.5F), 0.08, EDGE.alpha(0.7F * k), 20);
        }
    }

    /**
     * A lance in flight, moved from its start point by its velocity.
     */
    private static final class LanceFlight implements Effect {
        private final int lanceId;
        private final Vec3 from;
        private final Vec3 velocity;
        private final Vec3 dir;
        private final int life;
        private int age;
        boolean done;

        private LanceFlight(int lanceId, Vec3 from, Vec3 velocity, int life) {
            this.lanceId = lanceId;
            this.from = from;
            this.velocity = velocity;
            this.dir = velocity.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : velocity.normalize();
            this.life = life;
        }

        private Vec3 pos(float partialTick) {
            // Position moves linearly with time, stops at life ticks and holds there until
            // removal.
            return from.add(velocity.scale(Math.min(age + partialTick, life)));
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            Vec3 p = pos(0);
            bulk(level, ParticleTypes.REVERSE_PORTAL, p.x, p.y, p.z, 0, 0, 0);
            if (age % 2 == 0) {
                bulk(level, ParticleTypes.END_ROD, p.x, p.y, p.z, -dir.x * 0.05, -dir.y * 0.05, -dir.z * 0.05);
            }
            // The flight ends on impact or 4 ticks past its life.
            return done || age > life + 3;
        }

        @Override
        public void onRemoved() {
            FLYING.remove(lanceId, this);
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            // The 3.4-block lance is drawn from 1.7 behind the position, so the position is its
            // midpoint.
            drawLanceVoid(g, pos(partialTick).subtract(dir.scale(1.7)), dir, 3.4);
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            Vec3 tail = pos(partialTick).subtract(dir.scale(1.7));
            drawLanceLight(g, tail, dir, 3.4, 1.0F);
            // a fading tail: from the start point while it is near, else a fixed length behind
            Vec3 start = from.distanceToSqr(tail) < 64 ? from : tail.subtract(dir.scale(8.0));
            // The fading tail starts at the launch point while that is within 8 blocks (64
            // squared), then stays 8 blocks long.
            g.streak(start, tail, 0.0, 0.3, VIOLET.alpha(0.0F), VIOLET.alpha(0.55F));
            g.streak(start, tail, 0.0, 0.06, WHITE.alpha(0.0F), WHITE.alpha(0.7F));
        }
    }

    /**
     * Elongated diamond of void from tail to tip.
     */
    private static void drawLanceVoid(Geo g, Vec3 tail, Vec3 dir, double length) {
        if (length <= 0.05) {
            return;
        }
        // The diamond is drawn in both basis planes, crossed, so it reads from any side: 0.14 wide
        // at the tail, 0.4 at 62 percent of the length and a point at the tip.
        Vec3[] b = Geo.basis(dir);
        Vec3 tip = tail.add(dir.scale(length));
        Vec3 mid = tail.add(dir.scale(length * 0.62));
        for (Vec3 side : b) {
            Vec3 w = side.scale(0.2);
            Vec3 tw = side.scale(0.07);
            g.voidQuad(tail.add(tw), mid.add(w), mid.subtract(w), tail.subtract(tw));
            g.voidQuad(mid.add(w), tip, tip, mid.subtract(w));
        }
    }

    /**
     * The lance's blade light: a widening shaft, a tapering blade, flares at tip and midsection.
     */
    private static void drawLanceLight(Geo g, Vec3 tail, Vec3 dir, double length, float k) {
        if (length <= 0.05) {
            return;
        }
        Vec3 tip = tail.add(dir.scale(length));
        Vec3 mid = tail.add(dir.scale(length * 0.62));
        g.streak(tail, mid, 0.18, 0.42, VIOLET.alpha(0.5F * k), VIOLET.alpha(0.8F * k));
        // The blade's light extends 0.4 blocks past the tip.
        g.streak(mid, tip.add(dir.scale(0.4)), 0.42, 0.0, EDGE.alpha(0.8F * k), WHITE.alpha(k));
        g.flare(tip, 0.7, WHITE.alpha(0.9F * k));
        g.flare(mid, 0.9, VIOLET.alpha(0.4F * k));
    }

    /**
     * A rune circle beneath a marked target that holds for a while and then closes;
     * if the target was banished, a brief beam rises from it as it closes.
     */
    private static final class ExileSigil implements Effect {
        private static final int CLOSE_TICKS = 10;
        final Vec3 center;
        final float radius;
        private final int ticks;
        private int age;
        private int closing = -1;
        private boolean banished;

        private ExileSigil(int guardianId, Vec3 center, float radius, int ticks) {
            this.center = center;
            this.radius = radius;
            this.ticks = ticks;
        }

        /** The mark is resolved: close (banished = true draws the rising beam). */
        void close(boolean banished) {
            // Only the first close counts, so a later call cannot change whether the beam is
            // drawn.
            if (closing < 0) {
                closing = 0;
                this.banished = banished;
            }
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            if (closing >= 0) {
                closing++;
            } else if (age > ticks + 6) {
                close(false); // safety net: an unclaimed mark never lingers
            }
            // Drifting motes inside the circle while it holds.
            if (closing < 0 && age % 2 == 0) {
                double a = RANDOM.nextDouble() * Math.PI * 2;
                double rr = RANDOM.nextDouble() * radius;
                bulk(level, ParticleTypes.REVERSE_PORTAL,
                        center.x + Math.cos(a) * rr, center.y + 0.1,
                        center.z + Math.sin(a) * rr, 0, 0.12, 0);
            }
            // Chimes rising in pitch while the circle fills.
            if (closing < 0 && age % 6 == 0 && age < ticks) {
                sound(level, center, SoundEvents.AMETHYST_BLOCK_CHIME, 1.2f,
                        0.5f + 0.6f * age / ticks);
            }
            // The sigil is removed CLOSE_TICKS ticks after closing starts.
            return closing >= CLOSE_TICKS;
        }

        private float progress(float partialTick) {
            return Mth.clamp((age + partialTick) / ticks, 0f, 1f);
        }

        private float fade(float partialTick) {
            return closing < 0 ? 1f : 1f - Mth.clamp((closing + partialTick) / CLOSE_TICKS, 0f, 1f);
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            float p = progress(partialTick), k = fade(partialTick);
            // A dark disc under the circle reads it against any floor.
            double open = radius * 0.62 * easeOut(p) * (banished ? Math.max(k, 0f) : k);
            // The dark disc opens to 62 percent of the radius as the mark fills and shrinks with
            // the closing fade.
            g.voidDisc(center.add(0, 0.02, 0), Geo.UP, open, 24);
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float t = age + partialTick, p = progress(partialTick), k = fade(partialTick);
            float appear = easeOut(Mth.clamp(t / 6f, 0f, 1f));
            float urgency = 0.6f + 0.4f * p + 0.25f * Mth.sin(t * (0.4f + 0.8f * p)); // pulse quickens as it fills
            float a = k * appear * urgency;
            // The circle's radius eases in over the first 6 ticks.
            double r = radius * appear;

            drawGlyphRing(g, center, Geo.UP, r, t * 0.05, 12, EDGE.alpha(0.9f * a), VIOLET.alpha(0.8f * a));
            drawGlyphRing(g, center, Geo.UP, r * 0.66, -t * 0.08, 8, PALE.alpha(0.7f * a), VIOLET.alpha(0.6f * a));
            g.softRing(center, Geo.UP, r * 0.62 * easeOut(p), 0.25, EDGE.alpha(0.8f * a), 32);
            // Six spinning rune chords inside the circle.
            for (int i = 0; i < 6; i++) {
                // Each chord spans a third of a turn, and six chords starting a sixth of a turn
                // apart form a six-pointed star.
                double a0 = t * 0.03 + i * Math.PI / 3;
                double a1 = a0 + Math.PI * 2 / 3;
                Vec3 p0 = center.add(Math.cos(a0) * r * 0.95, 0.02, Math.sin(a0) * r * 0.95);
                Vec3 p1 = center.add(Math.cos(a1) * r * 0.95, 0.02, Math.sin(a1) * r * 0.95);
                g.flatBar(p0, p1, Geo.UP, 0.05, VIOLET.alpha(0.7f * a));
            }
            // Chains spiralling up from the rim as the circle fills.
            int chains = 6;
            double height = 5.0 * easeOut(p);
            for (int i = 0; i < chains; i++) {
                List<Vec3> pts = new ArrayList<>();
                double base = i * Math.PI * 2 / chains + t * 0.04;
                for (int s = 0; s <= 10; s++) {
                    double f = s / 10.0;
                    double ang = base + f * 1.4; // sweeping curve inward
                    // Chains rise up to 5 blocks and curl inward, their tops ending up to 55
                    // percent closer to the centre when the mark is full.
                    double rr = r * (1.0 - 0.55 * f * p);
                    pts.add(center.add(Math.cos(ang) * rr, f * height, Math.sin(ang) * rr));
                }
                g.ribbon(pts, 0.12, PALE.alpha(0.75f * a), false);
            }
            // A fading beam rising from the circle when the target was banished.
            if (banished && closing >= 0) {
                // The beam narrows and fades over the same closing ticks.
                float c = 1f - Mth.clamp((closing + partialTick) / CLOSE_TICKS, 0f, 1f);
                g.streak(center, center.add(0, 9.0, 0), 1.2 * c, 0.0,
                        VIOLET.alpha(c), VIOLET.alpha(0f));
                g.streak(center, center.add(0, 9.0, 0), 0.25 * c, 0.0,
                        WHITE.alpha(c), WHITE.alpha(0f));
            }
        }
    }

    /** A banished target carried from one point to another: a fading streak and a flare where it lands. */
    private static final class Banishment implements Effect {
        private static final int LIFE = 20;
        private final Vec3 from;
        private final Vec3 to;
        private int age;

        private Banishment(Vec3 from, Vec3 to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public boolean tick(ClientLevel level) {
            return ++age >= LIFE;
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            float t = age + partialTick;
            // Departure: a void column at the launch point that collapses.
            double c = Math.max(0.0, 1.0 - t / 8.0);
            g.voidStreak(from, from.add(0, 2.4, 0), 0.9 * c, 0.9 * c);
            // Arrival: an orb blooms then fades at the far end of the streak.
            double o = t < 3 ? t / 3f : Math.max(0.0, 1.0 - (t - 3) / 8f);
            g.voidOrb(to.add(0, 1.0, 0), 1.4 * o);
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float t = age + partialTick, f = t / LIFE, k = 1f - f;
            Vec3 a = from.add(0, 1.0, 0), b = to.add(0, 1.0, 0);
            // The streak itself fades quickly.
            if (t < 8) {
                float s = 1f - t / 8f;
                g.streak(a, b, 0.4 * s, 0.4 * s, VIOLET.alpha(0.7f * s), VIOLET.alpha(0.7f * s));
                g.streak(a, b, 0.08, 0.08, WHITE.alpha(s), WHITE.alpha(s));
            }
            // The landing: a wide expanding ring and a bright flash where they arrive.
            g.softRing(to.add(0, 0.05, 0), Geo.UP, 0.5 + 4.0 * easeOut(f), 0.5, PALE.alpha(0.8f * k), 40);
            g.billboardRing(b, 0.5 + 3.0 * easeOut(f), 0.35, VIOLET.alpha(0.8f * k), 32);
            g.flare(b, 2.0, EDGE.alpha(0.6f * k));
        }
    }

    /**
     * A sealing ward around the guardian's heart: rises, holds for a while, then falls away.
     */
    private static final class SanctumSeal implements Effect {
        /**
         * Ticks for rising and for falling; the hold lies between them.
         */
        private static final int RISE = 10, FALL = 12;
        private final int guardianId;
        private final Vec3 center;
        private final float radius;
        private final int hold;
        private int age;

        private SanctumSeal(int guardianId, Vec3 center, float radius, int hold) {
            this.guardianId = guardianId;
            this.center = center;
            this.radius = radius;
            this.hold = hold;
        }

        /** Follows the guardian's heart when it is known, otherwise stays at the given centre. */
        private Vec3 at(float partialTick) {
            ClientLevel level = Minecraft.getInstance().level;
            VoidGuardianEntity guardian = level == null ? null : guardian(level, guardianId);
            Vec3 heart = guardian == null ? null : lordHeart(level, guardian, partialTick);
            // Follows the lord's heart when the guardian is a servant whose lord is loaded.
            return heart != null ? heart : center;
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            // Particles and the rumble run only during the hold.
            if (age > RISE && age < RISE + hold) {
                Vec3 center = at(1f);
                // Motes on the seal's surface and void sparks inside it.
                for (int i = 0; i < 3; i++) {
                    Vec3 d = randomDirection();
                    Vec3 p = center.add(d.scale(radius));
                    bulk(level, ParticleTypes.END_ROD, p.x, p.y, p.z, d.x * 0.02, d.y * 0.02, d.z * 0.02);
                    Vec3 q = center.add(d.scale(radius * RANDOM.nextDouble() * 0.8));
                    bulk(level, ParticleTypes.REVERSE_PORTAL, q.x, q.y, q.z, d.x * 0.3, d.y * 0.3, d.z * 0.3);
                }
                // A periodic rumble for viewers near the seal.
                if ((age - RISE) % 10 == 0) {
                    // Every 10 ticks of the hold, viewers within radius + 4 blocks get a shake of
                    // up to 0.35.
                    addShake(near(center, radius + 4.0) * 0.35f);
                }
            }
            return age >= RISE + hold + FALL;
        }

        private float strength(float partialTick) {
            float t = age + partialTick;
            if (t < RISE) {
                // Strength eases in over RISE, holds at 1, then falls linearly over FALL.
                return easeOut(t / RISE);
            }
            if (t > RISE + hold) {
                return 1f - Mth.clamp((t - RISE - hold) / FALL, 0f, 1f);
            }
            return 1f;
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            float k = strength(partialTick), t = age + partialTick;
            Vec3 center = at(partialTick);
            double r = radius * k;
            // A spinning band of void panels around the seal.
            int segments = 18;
            // Each panel spans 90 percent of its slot. With every third one skipped, 12 of the 18
            // are drawn as a turning, broken band.
            for (int i = 0; i < segments; i++) {
                if (i % 3 == 2) {
                    continue; // every third panel is left out
                }
                double a0 = t * 0.03 + i * Math.PI * 2 / segments;
                double a1 = a0 + Math.PI * 2 / segments * 0.9;
                Vec3 p0 = center.add(Math.cos(a0) * r, 0, Math.sin(a0) * r);
                Vec3 p1 = center.add(Math.cos(a1) * r, 0, Math.sin(a1) * r);
                double h = 0.35 * k;
                g.voidQuad(p0.add(0, -h, 0), p1.add(0, -h, 0), p1.add(0, h, 0), p0.add(0, h, 0));
            }
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float k = strength(partialTick);
            if (k <= 0f) {
                return;
            }
            float t = age + partialTick;
            double r = radius * k;
            Vec3 center = at(partialTick);
            // Camera-facing outer rings.
            g.billboardRing(center, r, 0.35, EDGE.alpha(0.85f * k), 64);
            g.billboardRing(center, r * 0.92, 1.4, VIOLET.alpha(0.3f * k), 48);
            // Tilted glyph rings spinning around the centre.
            for (int i = 0; i < 3; i++) {
                double tilt = 0.6 + i * 0.5;
                double spin = t * (0.03 + 0.01 * i) + i * 2.1;
                // Three glyph rings lie on planes tilted 0.6, 1.1 and 1.6 radians, each precessing
                // at its own rate.
                Vec3 n = new Vec3(Math.sin(spin) * Math.sin(tilt), Math.cos(tilt), Math.cos(spin) * Math.sin(tilt))
                        .normalize();
                drawGlyphRing(g, center, n, r, -t * 0.04 * (i % 2 == 0 ? 1 : -1), 16,
                        PALE.alpha(0.6f * k), VIOLET.alpha(0.5f * k));
            }
            g.softRing(center, Geo.UP, r, 0.2, EDGE.alpha(0.8f * k), 64);
            // Expanding pulses every 10 ticks while the seal holds.
            if (t > RISE && t < RISE + hold) {
                float phase = ((t - RISE) % 10f) / 10f;
                g.billboardRing(center, r * (0.4 + 0.6 * easeOut(phase)), 0.5,
                        WHITE.alpha(0.7f * (1f - phase) * k), 48);
                g.softRing(center, Geo.UP, r * (0.4 + 0.6 * easeOut(phase)), 0.4,
                        VIOLET.alpha(0.6f * (1f - phase) * k), 48);
            }
            g.flare(center, 2.5, EDGE.alpha(0.5f * k));
        }
    }

    /** The guardian charging its core: collapsing rings and streaks converging on it. */
    private static final class CoreCharge implements Effect {
        private final int guardianId, ticks;
        private int age;
        boolean done;

        private CoreCharge(int guardianId, int ticks) {
            this.guardianId = guardianId;
            this.ticks = ticks;
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            // done is set by nova when the blast is released, which ends the charge on its next
            // tick.
            VoidGuardianEntity guardian = guardian(level, guardianId);
            if (guardian == null || done || age > ticks + 2
                    || (age > 2 && guardian.getClientAction() != VoidGuardianEntity.ACTION_NOVA)) {
                return true; // the charge resolved or was cut short
            }
            Vec3 c = core(guardian);
            for (int i = 0; i < 4; i++) {
                Vec3 d = randomDirection();
                // Particles start 4 to 7 blocks out and move 16 percent of the gap inward each
                // tick.
                Vec3 p = c.add(d.scale(4.0 + RANDOM.nextDouble() * 3.0));
                Vec3 v = c.subtract(p).scale(0.16);
                particle(level, i == 0 ? ParticleTypes.END_ROD : ParticleTypes.REVERSE_PORTAL,
                        p.x, p.y, p.z, v.x, v.y, v.z);
            }
            return false;
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            VoidGuardianEntity guardian = Minecraft.getInstance().level == null ? null
                    : guardian(Minecraft.getInstance().level, guardianId);
            if (guardian != null) {
                // The core orb grows from 0.2 to 1.1 blocks across the charge.
                g.voidOrb(core(guardian), 0.2 + 0.9 * Mth.clamp((age + partialTick) / ticks, 0f, 1f));
            }
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            VoidGuardianEntity guardian = Minecraft.getInstance().level == null ? null
                    : guardian(Minecraft.getInstance().level, guardianId);
            if (guardian == null) {
                return;
            }
            float t = age + partialTick, f = Mth.clamp(t / ticks, 0f, 1f);
            Vec3 c = core(guardian);
            // Rings collapse inward, brightening as they close on the core.
            g.billboardRing(c, 0.3 + 0.9 * f, 0.2, EDGE.alpha(0.9f), 28);
            for (int i = 0; i < 4; i++) {
                // Four rings a quarter of a cycle apart collapse from 6.6 to 0.6 blocks, one cycle
                // every 10 ticks.
                float phase = (t * 0.1f + i / 4f) % 1f;
                g.billboardRing(c, (1f - phase) * 6.0 + 0.6, 0.15 + 0.3 * (1f - phase),
                        VIOLET.alpha(phase * 0.8f * f + 0.1f), 36);
            }
            // Fast streaks converging on the core.
            for (int i = 0; i < 10; i++) {
                double angle = t * 0.1 + i * Math.PI * 2 / 10;
                Vec3 out = new Vec3(Math.cos(angle), Math.sin(angle * 1.3 + i) * 0.7, Math.sin(angle)).normalize();
                g.streak(c.add(out.scale(6.0)), c.add(out.scale(1.0)), 0.04, 0.16,
                        VIOLET.alpha(0.0f), EDGE.alpha(0.6f * f));
            }
        }
    }

    /** An expanding ring of void and light rushing outward along the ground. */
    private static final class NovaWave implements Effect {
        private final Vec3 center;
        private final float radius;
        private final float speed;
        private int age;

        private NovaWave(Vec3 center, float radius, float speed) {
            this.center = center;
            this.radius = radius;
            this.speed = speed;
        }

        private int life() {
            // For radius 20 and speed 1.5, the front needs ceil(13.3) = 14 ticks to arrive, so the
            // wave lasts 20.
            return (int) Math.ceil(radius / speed) + 6;
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            // Clouds follow the front only until it reaches full radius.
            double r = Math.min(radius, speed * age);
            if (age <= Math.ceil(radius / speed)) {
                // Clouds thrown outward along the rim while it expands.
                for (int i = 0; i < 10; i++) {
                    double angle = RANDOM.nextDouble() * Math.PI * 2;
                    bulk(level, ParticleTypes.CLOUD, center.x + Math.cos(angle) * r,
                            center.y + spread(0.4), center.z + Math.sin(angle) * r,
                            Math.cos(angle) * 0.25, 0.0, Math.sin(angle) * 0.25);
                }
            }
            return age >= life();
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            float t = age + partialTick;
            double r = Math.min(radius, speed * t);
            float k = 1f - Mth.clamp((t - radius / speed) / 6f, 0f, 1f); // fades once it reaches full radius
            double h = 0.3 * k;
            if (h <= 0.01) {
                return;
            }
            // A low wall of void along the expanding rim.
            int segments = 40;
            for (int i = 0; i < segments; i++) {
                double a0 = i * Math.PI * 2 / segments;
                double a1 = (i + 1) * Math.PI * 2 / segments;
                Vec3 p0 = center.add(Math.cos(a0) * r, 0, Math.sin(a0) * r);
                Vec3 p1 = center.add(Math.cos(a1) * r, 0, Math.sin(a1) * r);
                g.voidQuad(p0.add(0, -h, 0), p1.add(0, -h, 0), p1.add(0, h, 0), p0.add(0, h, 0));
            }
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float t = age + partialTick;
            double r = Math.min(radius, speed * t);
            float k = 1f - Mth.clamp((t - radius / speed) / 6f, 0f, 1f);
            // Brightness halves as the front travels out to its full radius.
            float travel = (float) (r / radius);
            float a = k * (1f - 0.5f * travel);
            // Rings along the expanding front.
            g.billboardRing(center, r, 0.5 + 0.6 * travel, EDGE.alpha(0.85f * a), 64);
            g.billboardRing(center, r * 0.9, 1.6, VIOLET.alpha(0.35f * a), 48);
            g.softRing(center, Geo.UP, r, 0.45, WHITE.alpha(0.8f * a), 64);
            g.softRing(center, Geo.UP, r * 0.96, 1.2, VIOLET.alpha(0.5f * a), 64);
            // Streaks trailing behind the front.
            for (int i = 0; i < 16; i++) {
                double angle = i * Math.PI * 2 / 16;
                // The streak heights cycle through four levels around the ring.
                Vec3 dir = new Vec3(Math.cos(angle), (i % 4 - 1.5) * 0.25, Math.sin(angle)).normalize();
                g.streak(center.add(dir.scale(r * 0.55)), center.add(dir.scale(r)),
                        0.02, 0.12, PALE.alpha(0.0f), PALE.alpha(0.5f * a));
            }
        }
    }

    /** Neant drawn in to the lord's chest, collapsing if the cast is interrupted. */
    private static final class NeantGather implements Effect {
        private final int guardianId;
        private final Vec3 center;
        private final int ticks;
        private final double scale;
        private final double ringScale;
        private final Vec3[] streams = new Vec3[28];
        /**
         * Twenty-eight fixed stream directions with random phase offsets, so the streams do not
         * arrive together.
         */
        private final float[] offsets = new float[28];
        private int age;
        boolean released;
        private int collapse = -1;

        private NeantGather(int guardianId, Vec3 center, int ticks, float scale) {
            this.guardianId = guardianId;
            this.center = center;
            this.ticks = ticks;
            this.scale = scale;
            // Rings and particle shells grow less than the ball does: scale 2 gives ringScale 1.6.
            this.ringScale = 1.0 + (scale - 1.0) * 0.6;
            for (int i = 0; i < streams.length; i++) {
                streams[i] = randomDirection();
                offsets[i] = RANDOM.nextFloat();
            }
        }

        /** Where neant gathers right now: at the lord's chest, or the point it started at. */
        private Vec3 at(float partialTick) {
            ClientLevel level = Minecraft.getInstance().level;
            VoidGuardianEntity guardian = level == null ? null : guardian(level, this.guardianId);
            Vec3 heart = guardian == null ? null : lordHeart(level, guardian, partialTick);
            return heart != null ? heart : this.center;
        }

        @Override
        public boolean tick(ClientLevel level) {
            this.age++;
            if (this.released) {
                // A gather released by neant is removed at once, before any collapse.
                return true;
            }
            Vec3 center = at(1.0F);
            VoidGuardianEntity guardian = guardian(level, this.guardianId);
            // The gather counts as interrupted when the guardian is gone or, from tick 3, when its
            // action is no longer the neant.
            boolean interrupted = guardian == null || this.age > 2 && guardian.getClientAction() != VoidGuardianEntity.ACTION_NEANT;
            if (interrupted && this.collapse < 0) {
                this.collapse = 0;
                add(new Shatter(center, Geo.UP, 16));
                add(new Flare(center, 5.0, 10, VIOLET));
                sound(level, center, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 3.0F, 0.5F);
            }
            // A collapse runs for 8 ticks and then ends, skipping the gather particles.
            if (this.collapse >= 0) {
                return ++this.collapse >= 8;
            }
            float f = Mth.clamp((float) this.age / this.ticks, 0.0F, 1.0F);
            for (int i = 0; i < 6; i++) {
                Vec3 d = randomDirection();
                // Particles start 10 to 20 blocks out, times ringScale, and close in faster as the
                // charge grows.
                Vec3 p = center.add(d.scale((10.0 + RANDOM.nextDouble() * 10.0) * this.ringScale));
                Vec3 v = center.subtract(p).scale(0.06 + 0.04 * f);
                particle(level, i % 3 == 0 ? ParticleTypes.END_ROD : ParticleTypes.REVERSE_PORTAL, p.x, p.y, p.z, v.x, v.y, v.z);
                if (i % 2 == 0) {
                    bulk(level, ParticleTypes.SQUID_INK, p.x, p.y, p.z, v.x, v.y, v.z);
                }
            }
            // The rumble rises from 0.05 to 0.4 at full charge, scaled by closeness within 40
            // blocks.
            addShake(near(center, 40.0) * (0.05F + 0.35F * f));
            return this.age > this.ticks + 4;
        }

        private double size(float partialTick) {
            float f = Mth.clamp((this.age + partialTick) / this.ticks, 0.0F, 1.0F);
            // The ball radius grows with the square of progress, 0.4 at the start, 1.0 at half and
            // 2.8 at full, times scale; a collapse shrinks it to 0 over 8 ticks.
            double s = (0.4 + 2.4 * f * f) * this.scale;
            if (this.collapse >= 0) {
                s *= 1.0 - Mth.clamp((this.collapse + partialTick) / 8.0F, 0.0F, 1.0F);
            }
            return s;
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            Vec3 center = at(partialTick);
            // The void sphere still draws while collapsing, but the tendrils stop.
            g.voidSphere(center, size(partialTick), 16, 10);
            if (this.collapse >= 0) {
                return;
            }
            VoidGuardianEntity guardian = Minecraft.getInstance().level == null ? null
                    : guardian(Minecraft.getInstance().level, this.guardianId);
            if (guardian != null) {
                float f = Mth.clamp((this.age + partialTick) / this.ticks, 0.0F, 1.0F);
                for (Vec3 hand : new Vec3[]{rightClaw(guardian), leftClaw(guardian)}) {
                    g.voidRibbon(tendril(hand, center, this.age + partialTick), 0.25 + 0.25 * f);
                }
            }
        }

        private static List<Vec3> tendril(Vec3 from, Vec3 to, float time) {
            List<Vec3> points = new ArrayList<>();
            Vec3 d = to.subtract(from);
            Vec3 side = d.cross(Geo.UP);
            side = side.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
            for (int i = 0; i <= 12; i++) {
                double f = i / 12.0;
                // The tendril bows up to 1.5 blocks upward and waves up to 1.2 sideways, both zero
                // at the ends, so it stays attached to claw and ball.
                double wave = Math.sin(f * Math.PI) * (1.2 * Math.sin(time * 0.3 + f * 6.0));
                points.add(from.add(d.scale(f)).add(side.scale(wave)).add(0.0, Math.sin(f * Math.PI) * 1.5, 0.0));
            }
            return points;
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float t = this.age + partialTick;
            float f = Mth.clamp(t / this.ticks, 0.0F, 1.0F);
            double s = size(partialTick);
            Vec3 center = at(partialTick);
            // The ball itself: pale edge over a violet coronal growing at its silhouette.
            g.billboardRing(center, s, 0.35 + 0.4 * f, EDGE.alpha(0.9F), 48);
            g.billboardRing(center, s + 0.6, 1.5, VIOLET.alpha(0.5F * f + 0.1F), 48);
            if (this.collapse >= 0) {
                return;
            }
            // Neant streaming inward from all directions along straight lines.
            for (int i = 0; i < this.streams.length; i++) {
                float phase = (t * (0.035F + 0.03F * f) + this.offsets[i]) % 1.0F;
                // Each stream slides in from 18 times ringScale toward the ball's surface. Its
                // length grows from 4 to 8 as the charge builds, and it never passes inside the
                // ball.
                double outer = 18.0 * this.ringScale * (1.0 - phase) + s;
                double inner = Math.max(s, outer - 4.0 - 4.0 * f);
                Vec3 d = this.streams[i];
                g.streak(center.add(d.scale(outer)), center.add(d.scale(inner)), 0.03, 0.2,
                        VIOLET.alpha(0.0F), PALE.alpha(0.7F * phase));
            }
            // Spinning glyph rings closing in around the ball.
            for (int i = 0; i < 3; i++) {
                double tilt = 0.4 + i * 0.55;
                double spin = t * 0.04 * (i + 1);
                Vec3 n = new Vec3(Math.sin(spin) * Math.sin(tilt), Math.cos(tilt), Math.cos(spin) * Math.sin(tilt)).normalize();
                // The glyph rings close in from 11 to 4 blocks, plus 1.5 per ring, times
                // ringScale.
                double r = (11.0 - 7.0 * f + i * 1.5) * this.ringScale;
                drawGlyphRing(g, center, n, r, t * 0.05 * (i % 2 == 0 ? 1 : -1), 12,
                        EDGE.alpha(0.5F + 0.4F * f), VIOLET.alpha(0.5F));
            }
            // Tendrils from both claws to the ball.
            VoidGuardianEntity guardian = Minecraft.getInstance().level == null ? null
                    : guardian(Minecraft.getInstance().level, this.guardianId);
            if (guardian != null) {
                for (Vec3 hand : new Vec3[]{rightClaw(guardian), leftClaw(guardian)}) {
                    List<Vec3> pts = tendril(hand, center, t);
                    g.ribbon(pts, 0.7 + 0.5 * f, VIOLET.alpha(0.6F), false);
                    g.ribbon(pts, 0.1, WHITE.alpha(0.8F), false);
                    g.flare(hand, 1.5 + f, EDGE.alpha(0.6F));
                }
                // The eyes burning brighter as the gather charges.
                g.flare(eyes(guardian), 1.0 + 2.0 * f, EDGE.alpha(0.5F * f));
            }
        }
    }

    /** A fast front of neant expanding from the center and sweeping the floor. */
    private static final class NeantBurst implements Effect {
        private final Vec3 center;
        private final float radius;
        private final float speed;
        private final double floor;
        private int age;

        private NeantBurst(ClientLevel level, Vec3 center, float radius, float speed) {
            this.center = center;
            this.radius = radius;
            this.speed = speed;
            // The floor is found by scanning down from 2 blocks under the centre.
            this.floor = groundY(level, center.x, center.z, center.y - 2.0);
        }

        private double reach(float partialTick) {
            // The front starts at 2.8 blocks and grows by speed per tick up to radius.
            return Math.min(this.radius, 2.8 + this.speed * (this.age + partialTick));
        }

        @Override
        public boolean tick(ClientLevel level) {
            this.age++;
            double r = reach(0.0F);
            for (int i = 0; i < 14; i++) {
                double angle = RANDOM.nextDouble() * Math.PI * 2.0;
                bulk(level, i % 2 == 0 ? ParticleTypes.REVERSE_PORTAL : ParticleTypes.SQUID_INK,
                        this.center.x + Math.cos(angle) * r, this.floor + 0.2 + RANDOM.nextDouble() * 2.0,
                        this.center.z + Math.sin(angle) * r,
                        Math.cos(angle) * 0.3, 0.05, Math.sin(angle) * 0.3);
            }
            // The burst ends 8 ticks after the front reaches full radius.
            return reach(0.0F) >= this.radius && this.age > (this.radius - 2.8) / this.speed + 8.0;
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            double r = reach(partialTick);
            // The void sphere is dropped once the front reaches full size, leaving the fading
            // light.
            if (r < this.radius) {
                g.voidSphere(this.center, r, 32, 18);
            }
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            double r = reach(partialTick);
            float travel = (float) (r / this.radius);
            float end = r >= this.radius ? 1.0F - Mth.clamp((this.age + partialTick
                    - (this.radius - 2.8F) / this.speed) / 8.0F, 0.0F, 1.0F) : 1.0F;
            // White edge with a violet trail, and the ground ring rolling outward under the feet.
            g.billboardRing(this.center, r, 0.8, WHITE.alpha(0.9F * end), 72);
            g.billboardRing(this.center, r + 1.0, 2.4, VIOLET.alpha(0.55F * end), 72);
            double dy = this.center.y - this.floor;
            if (r > dy) {
                // Where the sphere meets the floor, its circle has radius sqrt(r² - dy²): r = 5
                // with the floor 3 below gives 4. No ground ring is drawn until r exceeds dy.
                double rf = Math.sqrt(r * r - dy * dy);
                Vec3 ground = new Vec3(this.center.x, this.floor + 0.08, this.center.z);
                g.softRing(ground, Geo.UP, rf, 0.8, EDGE.alpha(0.9F * end), 72);
                g.softRing(ground, Geo.UP, rf * 0.94, 2.5, VIOLET.alpha(0.5F * end * (1.0F - 0.5F * travel)), 72);
            }
        }
    }

    /** A hex shield opening facing along a normal. */
    private static final class GuardHex implements Effect {
        private final Vec3 at;
        private final Vec3 normal;
        private int age;
        private static final int LIFE = 8;

        private GuardHex(Vec3 at, Vec3 normal) {
            this.at = at;
            // A zero normal falls back to UP.
            this.normal = normal.lengthSqr() < 1.0E-4 ? Geo.UP : normal.normalize();
        }

        @Override
        public boolean tick(ClientLevel level) {
            return ++this.age >= LIFE;
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float f = Mth.clamp((this.age + partialTick) / LIFE, 0.0F, 1.0F);
            float k = 1.0F - f;
            // The hexagon grows from 0.8 to 1.5 while fading out over 8 ticks.
            double r = 0.8 + 0.7 * easeOut(f);
            Vec3[] b = Geo.basis(this.normal);
            // The hexagon: bright edges over a violet fill fading toward the rim.
            Vec3 prev = null;
            for (int i = 0; i <= 6; i++) {
                double a = i * Math.PI / 3.0;
                Vec3 p = this.at.add(b[0].scale(Math.cos(a) * r)).add(b[1].scale(Math.sin(a) * r));
                if (prev != null) {
                    g.flatBar(prev, p, this.normal, 0.06, EDGE.alpha(0.9F * k));
                    g.tri(this.at, prev, p, VIOLET.alpha(0.35F * k), VIOLET.alpha(0.05F * k), VIOLET.alpha(0.05F * k));
                }
                prev = p;
            }
            // Faint neighbouring cells around it.
            for (int j = 0; j < 6; j++) {
                // Six neighbour rings sit between the corner directions, each a six-segment soft
                // ring that fades faster, with k squared.
                double a = j * Math.PI / 3.0 + Math.PI / 6.0;
                Vec3 c = this.at.add(b[0].scale(Math.cos(a) * r * 1.73)).add(b[1].scale(Math.sin(a) * r * 1.73));
                g.softRing(c, this.normal, r * 0.85, 0.05, VIOLET.alpha(0.4F * k * k), 6);
            }
            g.flare(this.at, 0.8, WHITE.alpha(0.6F * k));
        }
    }

    /** Stars circling the head while the guardian is stunned. */
    private static final class StunStars implements Effect {
        private final int guardianId;
        private int age;

        private StunStars(int guardianId) {
            this.guardianId = guardianId;
        }

        @Override
        public boolean tick(ClientLevel level) {
            this.age++;
            VoidGuardianEntity guardian = guardian(level, this.guardianId);
            // Ends when the guardian is gone, after 54 ticks, or from tick 5 once its combat state
            // is no longer stun.
            return guardian == null || this.age > 54 || this.age > 4 && guardian.getCombatState() != VoidGuardianEntity.STATE_STUN;
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            VoidGuardianEntity guardian = Minecraft.getInstance().level == null ? null
                    : guardian(Minecraft.getInstance().level, this.guardianId);
            if (guardian == null) {
                return;
            }
            float t = this.age + partialTick;
            Vec3 head = eyes(guardian).add(0.0, 1.6, 0.0);
            for (int i = 0; i < 5; i++) {
                double a = t * 0.25 + i * Math.PI * 2.0 / 5.0;
                // Five stars circle 1.6 blocks out, 1.6 above the eyes, bobbing twice per lap.
                Vec3 p = head.add(Math.cos(a) * 1.6, Math.sin(a * 2.0) * 0.2, Math.sin(a) * 1.6);
                g.flare(p, 0.35, EDGE.alpha(0.9F));
                g.flare(p, 0.8, VIOLET.alpha(0.4F));
            }
        }
    }

    /** The guardian waking: eyes igniting, then a roar with a shock ring and particles. */
    private static final class Awakening implements Effect {
        private final int guardianId;
        private int age;

        private Awakening(int guardianId) {
            this.guardianId = guardianId;
        }

        @Override
        public boolean tick(ClientLevel level) {
            this.age++;
            VoidGuardianEntity guardian = guardian(level, this.guardianId);
            if (guardian == null) {
                return true;
            }
            // The roar fires on tick 16, and the effect ends after tick 46.
            if (this.age == 16) {
                Vec3 c = core(guardian);
                add(new ShockShell(c, 9.0, 0.9, 16, EDGE));
                add(new Flare(eyes(guardian), 3.0, 14, EDGE));
                for (int i = 0; i < 60; i++) {
                    Vec3 d = randomDirection();
                    particle(level, i % 2 == 0 ? ParticleTypes.END_ROD : ParticleTypes.REVERSE_PORTAL,
                            c.x, c.y, c.z, d.x * 0.6, d.y * 0.6, d.z * 0.6);
                }
                addShake(near(c, 40.0) * 0.7F);
            }
            return this.age > 46;
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            VoidGuardianEntity guardian = Minecraft.getInstance().level == null ? null
                    : guardian(Minecraft.getInstance().level, this.guardianId);
            if (guardian == null) {
                return;
            }
            float t = this.age + partialTick;
            int roar = 16;
            Vec3 eyes = eyes(guardian);
            // Eyes brighten up to the roar, then fade.
            float ignite = t < roar ? t / roar : Math.max(0.0F, 1.0F - (t - roar) / 20.0F);
            g.flare(eyes, 0.8 + 1.8 * ignite, EDGE.alpha(0.7F * ignite));
            if (t > roar) {
                // After the roar, a floor ring spreads to 15 blocks and a core ring to 11 over 22
                // ticks.
                float f = Mth.clamp((t - roar) / 22.0F, 0.0F, 1.0F);
                Vec3 pos = guardian.getPosition(partialTick);
                g.softRing(pos.add(0.0, 0.1, 0.0), Geo.UP, 1.0 + 14.0 * easeOut(f), 0.8,
                        PALE.alpha(0.8F * (1.0F - f)), 64);
                g.softRing(core(guardian), Geo.UP, 1.0 + 10.0 * easeOut(f), 0.5,
                        VIOLET.alpha(0.7F * (1.0F - f)), 48);
            }
        }
    }

    private static final class Unmaking implements Effect {
        // Lifetime in ticks
        private static final int LIFE = 60;

        private final Vec3 center;
        private final double floor;
        private final Vec3[] pos;
        private final Vec3[] vel;
        private final Vec3[] axis;
        private int age;

        private Unmaking(ClientLevel level, Vec3 center, int phase) {
            this.center = center;
            // The floor scan starts at the centre itself, and the floor anchors the pillar and
            // rings.
            this.floor = groundY(level, center.x, center.z, center.y);
            // More shards for later phases
            int count = 14 * (Mth.clamp(phase, 0, 3) + 1) + 10;
            // Shard count grows with phase, clamped to 0..3: 24 at phase 0, 66 at phase 3.
            this.pos = new Vec3[count];
            this.vel = new Vec3[count];
            this.axis = new Vec3[count];
            for (int i = 0; i < count; i++) {
                Vec3 d = randomDirection();
                this.pos[i] = center.add(d.scale(1.5));
                // Shards start on a 1.5-block shell and are thrown outward with a 0.15 upward
                // kick; a damping of 0.9 per tick slows them.
                this.vel[i] = d.scale(0.35 + RANDOM.nextDouble() * 0.5).add(0.0, 0.15, 0.0);
                this.axis[i] = randomDirection();
            }
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            for (int i = 0; i < this.pos.length; i++) {
                this.pos[i] = this.pos[i].add(this.vel[i]);
                this.vel[i] = this.vel[i].scale(0.90);
            }
            // For the first 30 ticks, six rods every other tick appear at random heights up to 20
            // blocks above the floor and rise.
            if (this.age < 30 && this.age % 2 == 0) {
                for (int i = 0; i < 6; i++) {
                    bulk(level, ParticleTypes.END_ROD,
                        this.center.x + spread(0.6), this.floor + RANDOM.nextDouble() * 20.0, this.center.z + spread(0.6),
                        0.0, 0.15, 0.0);
                }
            }
            return this.age >= LIFE;
        }

        @Override
        public void renderVoid(Geo g, float partialTick) {
            float t = this.age + partialTick;
            g.voidOrb(this.center, 3.2 * Math.max(0.0, 1.0 - (double) t / 12.0));
            // Every third shard gets a void streak that shrinks away by tick 30, while the glow
            // streaks fade out by tick 40.
            for (int i = 0; i < this.pos.length; i += 3) {
                Vec3 p = this.pos[i].add(this.vel[i].scale(partialTick));
                double len = 0.9 * Math.max(0.0, 1.0 - (double) t / 30.0);
                g.voidStreak(p.subtract(this.axis[i].scale(len)), p.add(this.axis[i].scale(len)), 0.18, 0.0);
            }
        }

        @Override
        public void renderGlow(Geo g, float pt) {
            float t = this.age + pt;
            float f = t / LIFE;
            float k = 1.0f - f;

            for (int i = 0; i < this.pos.length; i++) {
                Vec3 p = this.pos[i].add(this.vel[i].scale(pt));
                double len = 1.1;
                float a = Mth.clamp(1.0f - t / 40f, 0.0f, 1.0f);
                g.streak(p.subtract(this.axis[i].scale(len)), p.add(this.axis[i].scale(len)), 0.22, 0.0,
                    EDGE.alpha(0.9f * a), VIOLET.alpha(0.6f * a));
            }

            float collapse = Mth.clamp(t / 12f, 0.0f, 1.0f);
            g.billboardRing(this.center, 3.2 * (1.0 - collapse) + 0.1, 0.5, EDGE.alpha(1.0f - collapse), 40);

            // Pillar grows for 10 ticks, then fades with the effect
            float pillar = t < 10f ? (t / 10f) : k;
            // The pillar is 30 blocks tall; it grows over 10 ticks, then fades with the effect's
            // remaining life.
            Vec3 base = new Vec3(this.center.x, this.floor, this.center.z);
            Vec3 top = base.add(0, 30.0, 0);
            g.streak(base, top, 2.2 * pillar, 0.6 * pillar, VIOLET.alpha(0.6f * pillar), VIOLET.alpha(0.0f));
            g.streak(base, top, 0.6 * pillar, 0.15 * pillar, WHITE.alpha(0.9f * pillar), WHITE.alpha(0.0f));

            for (int i = 0; i < 3; i++) {
                // Three floor rings start 5 ticks apart, each spreading to 19 blocks over 30
                // ticks.
                float rf = Mth.clamp((t - i * 5f) / 30f, 0.0f, 1.0f);
                if (rf <= 0.0f) continue;
                g.softRing(base.add(0, 0.1, 0), Geo.UP, 1.0 + 18.0 * easeOut(rf), 0.6,
                    PALE.alpha(0.8f * (1.0f - rf)), 64);
            }

            // The white burst shrinks from 6 blocks to nothing by tick 16.
            g.flare(this.center, 6.0 * Math.max(0.0f, 1.0f - t / 16f), WHITE.alpha(0.9f));
        }
    }

    private static final class SealPulse implements Effect {
        private final Vec3 relic;
        private final boolean breaking;
        private int age;

        private SealPulse(Vec3 relic, boolean breaking) {
            this.relic = relic;
            this.breaking = breaking;
        }

        /**
         * A break lasts 36 ticks and a rejection 16.
         */
        private int life() { return this.breaking ? 36 : 16; }

        @Override
        public boolean tick(ClientLevel level) {
            this.age++;
            return this.age >= life();
        }

        @Override
        public void renderGlow(Geo g, float pt) {
            float t = this.age + pt;
            float f = Mth.clamp(t / life(), 0.0f, 1.0f);
            float k = 1.0f - f;

            if (this.breaking) {
                for (int i = 0; i < 3; i++) {
                    double r = 3.3 + i * 0.8 + 6.0 * easeOut(f);
                    // For a break, three rings widen by 6 blocks while the outer two drift apart
                    // vertically, up to 3.2 above and below.
                    drawGlyphRing(g, this.relic.add(0, (i - 1) * 0.8 * f * 4.0, 0), Geo.UP,
                        r, t * 0.1 * (i % 2 == 0 ? 1 : -1), 10, EDGE.alpha(0.9f * k), VIOLET.alpha(0.7f * k));
                }
            } else {
                drawGlyphRing(g, this.relic, Geo.UP, 3.3, t * 0.2, 10, EDGE.alpha(k), VIOLET.alpha(0.8f * k));
                // For a rejection, one fast-spinning glyph ring plus a magenta ring that widens
                // from 2 to 3.5 blocks.
                g.billboardRing(this.relic, 2.0 + 1.5 * easeOut(f), 0.3, MAGENTA.alpha(0.8f * k), 32);
                g.flare(this.relic, 1.5, EDGE.alpha(0.5f * k));
            }
        }
    }
}
