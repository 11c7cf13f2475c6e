package com.welnorex.divinity.client;
import com.welnorex.divinity.entity.VoidGuardianEntity;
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
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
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

    private ClientVoidGuardianFx() {
    }

    /** Dispatches an effect message from the server by its kind. */
    public static void handle(VoidGuardianFxPayload p) {
        ClientLevel level = Minecraft.getInstance().level;
        // A message arriving with no level loaded is dropped.
        if (level == null) {
            return;
        }
        Vec3 a = p.a();
        Vec3 b = p.b();
        float f1 = p.f1();
        float f2 = p.f2();
        switch (p.kind()) {
            case 0 -> blink(level, p.id(), a, b);
            // Tick counts from the float fields are truncated and floored at 1, so no effect
            // starts with zero duration.
            case 1 -> add(new ClawCharge(p.id(), Math.max(1, (int) f1)));
            case 2 -> strikeDash(level, p.id(), a, b, Math.max(1, (int) f1));
            case 3 -> strikeHit(level, a, b);

            case 4 ->
                    lanceSummon(level, (int) f2, a, p.id(), p.other(), Math.max(1, (int) f1));
            case 5 -> lanceFire(level, (int) f2, a, b, Math.max(1, (int) f1));
            // Flags travel as floats; anything above 0.5 counts as true.
            case 6 -> lanceImpact(level, (int) f2, a, b, f1 > 0.5F);

            case 7 -> exileMark(level, p.id(), a, f1, Math.max(1, (int) f2));
            case 8 -> exileBanish(level, a, b);
            case 9 -> exileFizzle(level, a, f1);

            case 10 -> add(new SanctumSeal(p.id(), a, f1, Math.max(1, (int) f2)));
            case 11 -> add(new CoreCharge(p.id(), Math.max(1, (int) f1)));
            case 12 -> nova(level, a, f1, f2);
            case 13 ->
                    add(new NeantGather(p.id(), a, Math.max(1, (int) f1), f2 > 1.0F ? f2 : 1.0F));
            case 14 -> neant(level, a, f1, f2);

            case 15 -> deflect(level, a, b);
            case 16 -> stun(level, p.id(), a);

            case 17 -> awaken(level, p.id(), a);
            case 18 -> phase(level, p.id(), (int) f1);
            case 19 -> death(level, a, (int) f1);

            case 20 -> sealReject(level, a);
            case 21 -> sealBreak(level, a);
            case 22 -> aegisDrop(level, a);
            case 23 -> add(new AegisReform(p.id(), a));

            case 24 -> add(new Reflection(p.id(), (int) f2, a, b, Math.max(1, (int) f1)));
            // At least 3 points are requested.
            case 25 -> add(new ConstellationFx(level, a, Math.max(3, (int) f1), (int) f2));
            case 26 -> constellationHit(level, a, f1 > 0.5F);
            case 27 -> add(new HorizonRings(level, p.id(), a, Math.max(1, (int) f1), Math.max(1, (int) f2), false));
            case 28 -> riposte(level, p.id(), a, Math.max(1, (int) f1));
            case 29 -> add(new Sanctuary(a, f1, Math.max(1, (int) f2), false));
            case 30 -> shelter(level, a);
            case 31 -> add(new Rift(p.id(), a, Math.max(1, (int) f1)));
            case 32 -> add(new Dissolve(p.id(), a, Math.max(1, (int) f1)));
            case 33 -> add(new TetherSnap(level, p.other(), a, b));

            case 34 ->
                    add(new HorizonRings(level, p.id(), a, Math.max(1, (int) f1), Math.max(1, (int) f2), true));
            case 35 ->
                    add(new Sanctuary(a, f1, Math.max(1, (int) f2), true));
            // Unknown kinds are ignored.
            default -> {
            }
        }
    }

    // ===== Effect list =====================================================

    private interface Effect {
        /** @return true to remove this effect after this tick. */
        boolean tick(ClientLevel level);

        default void renderVoid(Geo g, float pt) {
        }

        default void renderGlow(Geo g, float pt) {
        }

        default void onRemoved() {
        }
    }

    private static final List<Effect> EFFECTS = new ArrayList<>();
    /** Effects added while the list is being iterated, appended to it around each tick. */
    private static final List<Effect> ADDED = new ArrayList<>();
    /** Lances still forming, by id. */
    private static final Map<Integer, LanceForm> FORMING = new HashMap<>();
    /** Lances in flight, by id. */
    private static final Map<Integer, LanceFlight> FLYING = new HashMap<>();
    private static final RandomSource RANDOM = RandomSource.create();

    // ----- palette -----------------------------------------------------

    private record Rgba(float r, float g, float b, float a) {
        Rgba alpha(float factor) {
            // The scaled alpha is clamped to [0, 1], so a factor above 1 cannot overflow.
            return new Rgba(r, g, b, Mth.clamp(a * factor, 0, 1));
        }
    }

    private static final Rgba VIOLET = new Rgba(0.55F, 0.28F, 1.0F, 1.0F);
    private static final Rgba DEEP = new Rgba(0.30F, 0.12F, 0.85F, 1.0F);
    private static final Rgba MAGENTA = new Rgba(0.85F, 0.35F, 1.0F, 1.0F);
    private static final Rgba WHITE = new Rgba(1F, 1F, 1F, 1F);
    private static final Rgba EDGE = new Rgba(0.95F, 0.9F, 1.0F, 1.0F);
    private static final Rgba PALE = new Rgba(0.80F, 0.70F, 1.0F, 1.0F);

    // ----- particle / impulse state --------------------------------------

    private static final DustParticleOptions VOID_DUST =
            new DustParticleOptions(new Vector3f(0.45F, 0.2F, 0.9F), 1.6F);
    private static final DustParticleOptions GOLD_DUST =
            new DustParticleOptions(new Vector3f(1F, 0.78F, 0.38F), 0.6F);

    private static float flash;
    private static int flashColor = 0xF4ECFF;
    private static float shake;
    private static float shakeNow;

    private static void add(Effect effect) {
        ADDED.add(effect);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // Leaving the world drops every effect and lance, so nothing carries over into the
            // next level.
            EFFECTS.clear();
            ADDED.clear();
            FORMING.clear();
            FLYING.clear();
            flash = 0;
            shake = 0;
            return;
        }
        // While paused nothing ticks, so effects, flash and shake hold their current values.
        if (mc.isPaused()) {
            return;
        }

        // Effects queued by handle() since the last tick join the list here, so they get their
        // first tick this tick.
        EFFECTS.addAll(ADDED);
        ADDED.clear();
        // Nothing may add to EFFECTS while this iterator runs. Effects spawned during a tick, such
        // as a DelayedSound from farBoom, go to ADDED instead.
        Iterator<Effect> it = EFFECTS.iterator();
        while (it.hasNext()) {
            Effect effect = it.next();
            if (effect.tick(level)) {
                // onRemoved runs only when tick reports completion. The level-null branch above
                // clears the lists without calling it.
                effect.onRemoved();
                it.remove();
            }
        }
        // Effects queued during the loop are appended now, so they render this frame and first
        // tick on the next one.
        EFFECTS.addAll(ADDED);
        ADDED.clear();

        // Ambient particles for every guardian within viewing distance, and camera
        // star dust for the near, awake ones.
        Entity viewer = mc.getCameraEntity();
        if (viewer != null) {
            boolean servantDust = false;
            for (VoidGuardianEntity g : level.getEntitiesOfClass(VoidGuardianEntity.class,
                    viewer.getBoundingBox().inflate(96), Entity::isAlive)) {
                ambient(level, g);
                // Squared distance, so this is a 40-block radius with no square root.
                if (!g.isDormant() && g.distanceToSqr(viewer) < 40 * 40) {
                    // One dust pass however many servants there are.
                    if (g.servesPanoptes()) {
                        // Servants share one star-dust pass per tick. Each non-servant guardian
                        // still adds its own.
                        if (servantDust) {
                            continue;
                        }
                        servantDust = true;
                    }
                    starDust(level, viewer.getEyePosition());
                }
            }
        }

        // At 0.82 per tick, a flash of 1.0 falls below the 0.004 cutoff after 28 ticks.
        flash *= 0.82F;
        if (flash < 0.004F) {
            flash = 0;
        }
        // Taken before the decay, so a shake set since the last tick reaches the camera at full
        // strength.
        shakeNow = shake;
        // At 0.88 per tick, a shake of 1.0 falls below the 0.003 cutoff after 46 ticks.
        shake *= 0.88F;
        if (shake < 0.003F) {
            shake = 0;
        }
    }

    // ===== Overlays ========================================================

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Pre event) {
        float a = Mth.clamp(flash, 0, 1);
        if (a <= 0.003F) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        // Peak overlay alpha is 190 of 255. flashColor is ORed in below the alpha byte, so every
        // colour passed to addFlash must keep its top byte zero.
        int alpha = (int) (a * 190);
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), (alpha << 24) | flashColor);
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // Capped at 1.6, so amp peaks at 5.76 degrees: pitch 3.456, yaw 1.728, roll 2.304.
        float s = Math.min(1.6F, shakeNow);
        if (s <= 0.002F) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // Game time plus partial tick keeps the wobble smooth between ticks. Each axis uses its
        // own frequency and phase, so the axes never move in step.
        double t = mc.level.getGameTime() + event.getPartialTick();
        float amp = 3.6F * s;
        event.setPitch(event.getPitch() + (float) Math.sin(t * 5.1) * amp * 0.6F);
        event.setYaw(event.getYaw() + (float) Math.sin(t * 3.9 + 1.2) * amp * 0.3F);
        event.setRoll(event.getRoll() + (float) Math.sin(t * 6.4 + 0.4) * amp * 0.4F);
    }

    // ===== World rendering =================================================

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per stage; everything here is drawn once, after particles.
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
        // This render search reaches 128 blocks, farther than the 96-block ambient search in the
        // tick.
        List<VoidGuardianEntity> guardians = level.getEntitiesOfClass(VoidGuardianEntity.class,
                new AABB(camPos, camPos).inflate(128), Entity::isAlive);
        if (EFFECTS.isEmpty() && guardians.isEmpty()) {
            return;
        }
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vector3f left = cam.getLeftVector();
        Vector3f up = cam.getUpVector();
        Vec3 left3 = new Vec3(left.x(), left.y(), left.z());
        Vec3 up3 = new Vec3(up.x(), up.y(), up.z());

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        // Build every tether's points once, so the void and light passes draw the same curve.
        List<List<Vec3>> tethers = new ArrayList<>();
        List<VoidGuardianEntity> tetheredBy = new ArrayList<>();
        for (VoidGuardianEntity g : guardians) {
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
        for (List<Vec3> points : tethers) {
            drawBandVoid(void_, points, 0.30, 1.0F);
        }
        // The void batch is flushed before the light pass starts, so the glow draws over it. void_
        // must not be used after this line.
        buffers.endBatch(DivinityRenderTypes.endPortal());

        // --- Light pass (rays render type) ---
        Geo glow = new Geo(buffers.getBuffer(DivinityRenderTypes.rays()), camPos, left3, up3);
        for (Effect effect : EFFECTS) {
            effect.renderGlow(glow, pt);
        }
        for (VoidGuardianEntity g : guardians) {
            renderSeal(level, glow, g, pt);
            renderAegis(glow, g, pt);
            renderWorldsLight(glow, g, pt);
        }
        for (int i = 0; i < tethers.size(); i++) {
            renderTetherLight(glow, tetheredBy.get(i), tethers.get(i), pt);
        }
        buffers.endBatch(DivinityRenderTypes.rays());
    }

    // ===== Ambience ========================================================

    private static void ambient(ClientLevel level, VoidGuardianEntity g) {
        Vec3 c = g.position();
        int age = g.tickCount;
        // Invisible guardians get no ambient particles at all.
        if (g.isInvisible()) {
            return;
        }

        // Ink and reverse-portal motes sinking around the body.
        if (age % 2 == 0) {
            double angle = RANDOM.nextDouble() * Math.PI * 2;
            // Motes spawn 0.6 to 1.5 blocks from the centre; one in three is ink.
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
        if (age % 3 == 0 && !g.isDormant()) {
            for (int i = 0; i < wings; i++) {
                double side = RANDOM.nextBoolean() ? 1 : -1;
                // Each further wing pair spawns its star 1.2 blocks lower.
                Vec3 p = g.bodyPoint(side * (1.5 + RANDOM.nextDouble() * 3.5), 4.0 + RANDOM.nextDouble() * 4 - i * 1.2, 0.8 + RANDOM.nextDouble() * 1.2);
                bulk(level, ParticleTypes.END_ROD, p.x, p.y, p.z, 0, 0.01, 0);
            }
        }

        // Rising smoke in combat state 3.
        if (g.getCombatState() == 3 && age % 2 == 0) {
            bulk(level, ParticleTypes.LARGE_SMOKE,
                    c.x + spread(1.0), c.y + 4.0 + spread(2.0), c.z + spread(1.0), 0, 0.02, 0);
        }

        // Void dust ringing the base while dormant.
        if (g.isDormant() && age % 6 == 0) {
            double angle = RANDOM.nextDouble() * Math.PI * 2;
            bulk(level, VOID_DUST, c.x + Math.cos(angle) * 3, c.y - 1.0, c.z + Math.sin(angle) * 3, 0, 0.04, 0);
        }

        // Reverse-portal motes around the relic.
        Vec3 shard = g.getRelic();
        if (shard != null && age % 10 == 0) {
            bulk(level, ParticleTypes.REVERSE_PORTAL,
                    shard.x + spread(1.5), shard.y + spread(1.5), shard.z + spread(1.5), 0, 0, 0);
        }

        // Gold dust along the line from a servant to its lord's heart.
        if (g.servesPanoptes() && age % 3 == 0 && g.getClientTether(1F) > 0.5F) {
            Vec3 lord = heartOf(level, g.lordId(), 1F);
            if (lord != null) {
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
        if (e.isInvisible()) {
            return;
        }
        float t = e.tickCount + pt;

        Vec3 relic = e.getRelic();
        if (relic != null) {
            double dist = g.camera.distanceTo(relic);
            // Full strength within 6 blocks gives 0.8, and at 20 blocks or more it is 0.3. At 13
            // blocks the clamp gives 0.5, so fade is 0.55.
            float fade = 0.3F + 0.5F * (float) Mth.clamp(1.0 - (dist - 6) / 14.0, 0, 1);
            // A slow pulse scales the fade between 0.85 and 1.0.
            fade *= 0.85F + 0.15F * Mth.sin(t * 0.12F);
            drawGlyphRing(g, relic, Geo.UP, 3.3, t * 0.015, 10, EDGE.alpha(0.45F * fade), VIOLET.alpha(0.3F * fade));
            drawGlyphRing(g, relic, Geo.UP, 4.1, -t * 0.011, 14, PALE.alpha(0.3F * fade), DEEP.alpha(0.25F * fade));
            double tilt = t * 0.02;
            // Both tilted rings share a y of 0.55 before normalising. They turn with tilt, offset
            // by 1.3 radians.
            Vec3 ringA = new Vec3(Math.sin(tilt), 0.55, Math.cos(tilt)).normalize();
            Vec3 ringB = new Vec3(-Math.sin(tilt + 1.3), 0.55, Math.cos(tilt + 1.3)).normalize();
            g.softRing(relic, ringA, 3.7, 0.12, VIOLET.alpha(0.35F * fade), 48);
            g.softRing(relic, ringB, 3.7, 0.12, VIOLET.alpha(0.35F * fade), 48);
            g.flare(relic, 1.2, VIOLET.alpha(0.25F * fade));
        }

        float vigil = e.getClientVigil(pt);
        if (vigil <= 0.01F) {
            return;
        }
        Vec3 pos = e.getPosition(pt);
        // The small lift keeps the floor ring just above the block top rather than in its face.
        double ground = groundY(level, pos.x, pos.z, pos.y - 1.0) + 0.06;
        Vec3 base = new Vec3(pos.x, ground, pos.z);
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
        int segs = 64;
        g.softRing(center, normal, radius, 0.08, band, segs);
        Vec3[] basis = Geo.basis(normal);
        for (int i = 0; i < runes; i++) {
            // Runes are evenly spaced; with 10 runes they sit 36 degrees apart, starting at angle.
            double a = angle + Math.PI * 2 * i / runes;
            Vec3 outward = basis[0].scale(Math.cos(a)).add(basis[1].scale(Math.sin(a)));
            Vec3 tangent = basis[0].scale(-Math.sin(a)).add(basis[1].scale(Math.cos(a)));
            // Runes sit 0.3 outside the band's radius.
            Vec3 foot = center.add(outward.scale(radius + 0.3));
            // Each rune: a bar along the ring and a stroke pointing outward.
            double stroke = (i % 2 == 0 ? 0.35 : 0.2);
            g.flatBar(foot.subtract(tangent.scale(stroke)), foot.add(tangent.scale(stroke)), normal, 0.06, marks);
            g.flatBar(foot, foot.add(outward.scale(i % 3 == 0 ? 0.4 : 0.22)), normal, 0.05, marks);
        }
    }

    // ===== Helpers =========================================================

    private static Vec3 camera() {
        return Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
    }

    private static float near(Vec3 point, double range) {
        // Gives 1 at the camera and falls linearly to 0 at range blocks and beyond.
        return (float) Mth.clamp(1.0 - camera().distanceTo(point) / range, 0, 1);
    }

    private static void addShake(float amount) {
        // Impulses keep the strongest value rather than summing, so repeated hits cannot stack
        // past one impulse.
        shake = Math.max(shake, amount);
    }

    private static void addFlash(float amount, int color) {
        // A weaker flash is ignored entirely, colour included; the strongest current flash owns
        // the colour.
        if (amount > flash) {
            flash = amount;
            flashColor = color;
        }
    }

    private static void particle(ClientLevel level, ParticleOptions options,
            double x, double y, double z, double vx, double vy, double vz) {
        // The force flag is true, so these particles show regardless of the usual distance and
        // particle settings.
        level.addAlwaysVisibleParticle(options, true, x, y, z, vx, vy, vz);
    }

    /** Ordinary particles, subject to the client's particle settings and distance culling. */
    private static void bulk(ClientLevel level, ParticleOptions options,
            double x, double y, double z, double vx, double vy, double vz) {
        level.addParticle(options, x, y, z, vx, vy, vz);
    }

    private static double spread(double range) {
        // Uniform in [-range, range).
        return (RANDOM.nextDouble() - 0.5) * 2 * range;
    }

    private static Vec3 randomDirection() {
        // A uniform z with a uniform angle spreads points evenly over the unit sphere, not bunched
        // at the poles.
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
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(Mth.floor(x), Mth.floor(y0), Mth.floor(z));
        // Checks 14 cells, including the one holding y0.
        for (int i = 0; i < 14; i++) {
            if (!level.getBlockState(at).getCollisionShape(level, at).isEmpty()) {
                // Returns the top of the block cell, not the height of its collision shape, so a
                // slab counts as a full block.
                return at.getY() + 1;
            }
            at.move(0, -1, 0);
        }
        // Not snapped to a block; the caller's own height comes back unchanged.
        return y0;
    }

    private static void sound(ClientLevel level, Vec3 at, SoundEvent event,
            float volume, float pitch) {
        level.playLocalSound(at.x, at.y, at.z, event, SoundSource.HOSTILE, volume, pitch, false);
    }

    /** Blocks per tick a distant sound travels before it is heard. */
    private static final double SOUND_SPEED = 17.0;

    private static void farBoom(Vec3 at, SoundEvent event, float volume, float pitch) {
        double dist = camera().distanceTo(at);
        // Only sounds beyond 40 blocks are queued. At 85 blocks the delay is 5 ticks, and the
        // minimum queued delay is 2.
        if (dist > 40) {
            add(new DelayedSound(at, event, volume, pitch, (int) (dist / SOUND_SPEED)));
        }
    }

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
            // Pre-decrement: a delay of 5 plays on the fifth tick, and a delay of 0 or 1 plays on
            // the first.
            if (--delay > 0) {
                return false;
            }
            sound(level, at, event, volume, pitch);
            return true;
        }
    }

    private static VoidGuardianEntity guardian(ClientLevel level, int id) {
        // A negative id means no entity; dead guardians also yield null.
        Entity e = id < 0 ? null : level.getEntity(id);
        return e instanceof VoidGuardianEntity g && g.isAlive() ? g : null;
    }

    private static boolean partsFresh(VoidGuardianEntity g) {
        // Parts count as fresh if updated within the last 2 ticks of the guardian's age.
        return g.clientPartsFrame >= g.tickCount - 2;
    }
}
