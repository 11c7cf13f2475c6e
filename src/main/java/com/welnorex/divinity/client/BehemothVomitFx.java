package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.behemoth.BehemothVomitPlan;
import com.welnorex.divinity.entity.behemoth.BehemothWeakPoints;
import com.welnorex.divinity.network.BehemothVomitPayload;
import com.welnorex.divinity.registry.ModEntities;
import com.welnorex.divinity.registry.ModSounds;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The behemoth's vomit attacks, client side.
 * <p>
 * <b>The heave</b> is the wind-up: a pulsing glow at the maw with sludge
 * drooling down from it.
 * <p>
 * <b>The flight</b> is a colossus of the behemoth's lineage tumbling along the
 * arc given by {@link BehemothVomitPlan}, trailing a ribbon of sludge.
 * <p>
 * <b>The splash</b> is a ring of sludge and dust spreading out where it lands.
 */
public final class BehemothVomitFx {

    // One colour per lineage, indexed by lineage ordinal.
    private static final ClientEnderFx.Rgba[] SLUDGE = {
            new ClientEnderFx.Rgba(0.30f, 0.55f, 0.16f, 1.0f),
            new ClientEnderFx.Rgba(0.36f, 0.03f, 0.04f, 1.0f),
            new ClientEnderFx.Rgba(0.06f, 0.02f, 0.12f, 1.0f),
            new ClientEnderFx.Rgba(0.22f, 0.11f, 0.07f, 1.0f),
            new ClientEnderFx.Rgba(0.50f, 0.54f, 0.14f, 1.0f)};
    /** The lit glow riding the jet, one per lineage. */
    private static final ClientEnderFx.Rgba[] LIGHT = {
            new ClientEnderFx.Rgba(0.45f, 1.00f, 0.30f, 1.0f),
            new ClientEnderFx.Rgba(0.90f, 0.12f, 0.10f, 1.0f),
            new ClientEnderFx.Rgba(0.72f, 0.32f, 1.00f, 1.0f),
            new ClientEnderFx.Rgba(1.00f, 0.45f, 0.10f, 1.0f),
            new ClientEnderFx.Rgba(0.72f, 0.82f, 0.22f, 1.0f)};
    /**
     * One dust colour shared by every lineage; the splash mixes it with the lineage sludge.
     */
    private static final ClientEnderFx.Rgba DUST = new ClientEnderFx.Rgba(0.42f, 0.38f, 0.34f, 1.0f);

    // How far each sound carries.
    private static final double HEAVE_HEARD   = 3200;
    private static final double GUSH_HEARD    = 2400;
    private static final double LAND_HEARD    = 600;
    private static final double CALL_HEARD    = 4000;

    /** How much of the arc the jet trails behind its head. */
    private static final double TRAIL = 0.35;

    /** Width of the sludge jet at launch; it thins as it flies on. */
    private static final double JET_WIDTH = 14.0;

    private BehemothVomitFx() {
    }

    /**
     * Drops the cached dummies and the level they were built for, so the next dummy() call starts
     * fresh.
     */
    static void forget() {
        DUMMIES.clear();
        dummiesIn = null;
    }

    // ------------------------------------------------------------------ packet in

    public static void handle(BehemothVomitPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }
        // The packet's lineage is clamped once here and then indexes SLUDGE, LIGHT and the lineage
        // enum, so all three must keep the same length.
        int lineage = Mth.clamp(payload.lineage(), 0, SLUDGE.length - 1);
        // Kinds: 0 heave, 1 gush at launch, 2 landing, 3 call; any other kind is ignored.
        switch (payload.kind()) {
            case 0 -> {
                // Heave.
                hear(ModSounds.BEHEMOTH_VOMIT_HEAVE.get(), payload.maw(), HEAVE_HEARD,
                        0.90f + level.random.nextFloat() * 0.10f);
                ClientEnderFx.add(new Heave(payload.maw(), lineage, payload.ticks()));
            }
            case 1 -> {
                // Gush: the launch.
                hear(ModSounds.BEHEMOTH_VOMIT_GUSH.get(), payload.maw(), GUSH_HEARD,
                        0.90f + level.random.nextFloat() * 0.15f);
                ClientEnderFx.add(new Flight(payload, lineage));
            }
            case 2 -> {
                // Landing: close by it stays silent.
                double near = ClientEnderFx.camera().distanceTo(payload.landing());
                // The landing sound plays only between 120 and LAND_HEARD (600) blocks from the
                // camera.
                if (near > 120) {
                    hear(ModSounds.COLOSSUS_LAND.get(), payload.landing(), LAND_HEARD, 0.85f);
                }
                ClientEnderFx.add(new Splash(payload.landing(), lineage));
            }
            case 3 -> {
                // Call.
                hear(ModSounds.BEHEMOTH_ENDER_CALL.get(), payload.maw(), CALL_HEARD,
                        0.95f + level.random.nextFloat() * 0.10f);
                // The call reuses the heave visual and differs only in its sound.
                ClientEnderFx.add(new Heave(payload.maw(), lineage, payload.ticks()));
            }
            default -> {
            }
        }
    }

    /**
     * Volume is (1 - dist / range)^1.1, e.g. 1200 blocks from a gush with range 2400 gives 0.5^1.1
     * ≈ 0.47.
     */
    private static void hear(SoundEvent event, Vec3 at, double range, float pitch) {
        double dist = ClientEnderFx.camera().distanceTo(at);
        if (dist >= range) {
            return;
        }
        float volume = (float) Math.pow(1.0 - dist / range, 1.1);
        // Skips sounds that would be inaudible, which only happens within about the last half
        // percent of the range.
        if (volume <= 0.003f) {
            return;
        }
        // With attenuation NONE the engine adds no falloff of its own, so the volume above is the
        // whole distance rule.
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(event.getLocation(),
                SoundSource.HOSTILE, Math.min(1.0f, volume), pitch, SoundInstance.createUnseededRandom(), false, 0,
                SoundInstance.Attenuation.NONE, at.x, at.y, at.z, false));
    }

    // ------------------------------------------------------------ the dummy mesh

    private static final Map<EntityType<?>, Entity> DUMMIES = new HashMap<>();
    @Nullable
    private static ClientLevel dummiesIn;

    /**
     * The colossus of the behemoth's lineage, created but never added to the
     * level. Cached per entity type and dropped when the level changes.
     */
    @Nullable
    private static Entity dummy(ClientLevel level, int lineage) {
        // Compared by identity: a new ClientLevel drops dummies created against the old one.
        if (dummiesIn != level) {
            DUMMIES.clear();
            dummiesIn = level;
        }
        // The switch covers every lineage, so a new lineage needs a case here as well as a colour
        // in SLUDGE and LIGHT.
        EntityType<?> type = switch (BehemothWeakPoints.Lineage.values()[lineage]) {
            case BREATH -> ModEntities.CREEPER_COLOSSUS.get();
            case FLESH -> ModEntities.ROTTEN_COLOSSUS.get();
            case BONES -> ModEntities.SKELETON_COLOSSUS.get();
            case LEGS -> ModEntities.SPIDER_COLOSSUS.get();
            case VOID -> ModEntities.ENDER_COLOSSUS.get();
        };
        // If create yields null, HashMap stores nothing, so the call is retried next frame and
        // callers must handle null.
        return DUMMIES.computeIfAbsent(type, t -> t.create(level));
    }

    /**
     * Smoothstep over t clamped to [0, 1], e.g. smooth(0.25) = 0.15625 and smooth(0.5) = 0.5.
     */
    private static float smooth(float t) {
        t = Mth.clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    // -------------------------------------------------------------------- heave

    /**
     * The wind-up tell: a pulsing glow blooming at the maw and sludge drooling
     * down from it.
     */
    private static final class Heave implements ClientEnderFx.Effect {
        private final Vec3 maw;
        private final int lineage;
        private final int ticks;
        private int age;

        Heave(Vec3 maw, int lineage, int ticks) {
            this.maw = maw;
            this.lineage = lineage;
            // At least one tick, so the divisions by ticks in renderLight never divide by zero.
            this.ticks = Math.max(1, ticks);
        }

        @Override
        public boolean tick(ClientLevel level) {
            // The effect lives 30 ticks past the launch.
            return ++age > ticks + 30;
        }

        @Override
        public void renderLight(ClientEnderFx.Geo g, float partialTick) {
            float t = (age + partialTick) / ticks;     // → 1 at the launch
            float in = smooth(t);
            // After the launch the glow dies away.
            float out = 1 - smooth((t - 1) / 0.75f);
            // The pulse swings between 0.5 and 1.0, one cycle about every 18 ticks.
            float pulse = 0.75f + 0.25f * Mth.sin((age + partialTick) * 0.35f);
            g.glowBall(maw, 30 + 20 * in, LIGHT[lineage].alpha(0.35f * in * out * pulse), 24);
        }

        @Override
        public void renderShade(ClientEnderFx.Geo g, float partialTick) {
            float t = age + partialTick;
            // Sludge drooling down from the maw in small puffs, fading out
            // after the launch.
            for (int i = 0; i < 6; i++) {
                // Each puff loops every 25 ticks, and the six are staggered a sixth of a cycle
                // apart.
                float k = (t * 0.04f + i / 6f) % 1f;
                // The fall accelerates: 22.5 blocks down at k = 0.5, 90 at k = 1.
                double fall = k * k * 90.0;
                // The puffs are spread from -10 to +10 blocks sideways.
                double wander = (i - 2.5) * 4.0;
                // Fades in over 20 ticks, out over 25 ticks after the launch, and each puff thins
                // as it falls.
                float a = 0.55f * smooth(t / 20f) * (1 - k) * (1 - smooth((t - ticks) / 25f));
                g.puff(maw.add(wander, -6 - fall, wander * 0.5), 4.0 + 3.0 * k, SLUDGE[lineage].alpha(a));
            }
        }
    }

    // ----------------------------------------------------------------- the flight

    /**
     * The colossus in the air, tumbling along the planned arc, with the sludge
     * jet trailing behind it.
     */
    private static final class Flight implements ClientEnderFx.Effect {
        private final double[] m;      // maw
        private final double[] c;      // bend
        private final double[] l;      // landing
        private final int lineage;
        private final long start;
        private final int ticks;
        private final float yaw;       // the heading the shot was fired on
        private final Vec3 axis;

        /**
         * Output buffer for BehemothVomitPlan.at, overwritten on every call.
         */
        private final double[] p = new double[3];
        // Scratch for this frame's arc, filled once and read by both phases.
        private final double[] px = new double[24];
        private final double[] py = new double[24];
        private final double[] pz = new double[24];
        private final double[] widths = new double[24];
        private final float[] alphas = new float[24];
        private boolean done;

        Flight(BehemothVomitPayload payload, int lineage) {
            this.m = new double[] {payload.maw().x, payload.maw().y, payload.maw().z};
            this.c = new double[] {payload.bend().x, payload.bend().y, payload.bend().z};
            this.l = new double[] {payload.landing().x, payload.landing().y, payload.landing().z};
            this.lineage = lineage;
            this.start = payload.start();
            // At least one tick, since t is divided by ticks throughout.
            this.ticks = Math.max(1, payload.ticks());
            this.yaw = payload.yaw();
            double rad = Math.toRadians(yaw);
            // A horizontal unit vector across the heading, e.g. yaw 0 gives (1, 0, 0) and yaw 90
            // gives (0, 0, 1); the spin turns about it.
            this.axis = new Vec3(Math.cos(rad), 0, Math.sin(rad));
        }

        /**
         * Measured from the level clock against the shared start tick rather than a local age;
         * with no level the flight reads as landed.
         */
        private float t(float partialTick) {
            ClientLevel level = Minecraft.getInstance().level;
            return level == null ? ticks : level.getGameTime() - start + partialTick;
        }

        @Override
        public boolean tick(ClientLevel level) {
            // Expire a while after the landing.
            if (level.getGameTime() - start > ticks + 40L) {
                done = true;
            }
            return done;
        }

        @Override
        public void renderModels(MultiBufferSource.BufferSource buffers, Vec3 camera, float partialTick) {
            float t = t(partialTick);
            // The model is drawn only in the air, and t is negative while this client's clock is
            // still behind start.
            if (t < 0 || t >= ticks) {
                return;
            }
            Minecraft mc = Minecraft.getInstance();
            ClientLevel level = mc.level;
            if (level == null) {
                return;
            }
            Entity dummy = dummy(level, lineage);
            if (dummy == null) {
                return;
            }
            double u = t / ticks;
            BehemothVomitPlan.at(m, c, l, u, p);
            // Tumble end over end, coming down at 90 degrees on landing.
            float spin = 90f + 450f * (float) (u - 1.0);
            // The spin pivots mid-body at launch, sliding down to the feet by
            // the landing.
            double pivot = dummy.getBbHeight() * 0.5 * (1 - u * u);
            // Spin runs from -360 degrees at launch to 90 at landing, one and a quarter turns;
            // pivot is half the bounding height at u = 0, 0.375 of it at u = 0.5 and zero at
            // landing.
            dummy.setPos(p[0], p[1] - pivot, p[2]);
            // Old position and rotations equal the new ones, so the renderer's partial-tick
            // blending cannot smear the dummy between frames.
            dummy.setOldPosAndRot();
            dummy.setYRot(yaw);
            dummy.setYBodyRot(yaw);
            dummy.setYHeadRot(yaw);
            dummy.yRotO = yaw;
            if (dummy instanceof LivingEntity living) {
                living.yBodyRotO = yaw;
                living.yHeadRotO = yaw;
            }

            // A fresh stack in camera-relative coordinates.
            PoseStack pose = new PoseStack();
            pose.translate(p[0] - camera.x, p[1] - camera.y, p[2] - camera.z);
            pose.mulPose(new Quaternionf().rotateAxis((float) Math.toRadians(spin),
                    new Vector3f((float) axis.x, (float) axis.y, (float) axis.z)));
            // The pivot offset is applied inside the spin.
            pose.translate(0, -pivot, 0);

            int light = LevelRenderer.getLightColor(level, BlockPos.containing(p[0], p[1], p[2]));
            // Lighting never drops below block 10, sky 12, so the model stays visible mid-air in
            // the dark.
            light = LightTexture.pack(Math.max(LightTexture.block(light), 10),
                    Math.max(LightTexture.sky(light), 12));
            // The renderer is typed to the concrete entity class, so the cast goes through the raw
            // type.
            @SuppressWarnings({"unchecked", "rawtypes"})
            EntityRenderer<Entity> renderer = (EntityRenderer<Entity>) (EntityRenderer) mc.getEntityRenderDispatcher()
                    .getRenderer(dummy);
            try {
                renderer.render(dummy, yaw, partialTick, pose, buffers, light);
            } catch (RuntimeException failure) {
                // A renderer that fails once ends the effect instead of
                // failing every frame.
                done = true;
            }
        }

        /**
         * Fill this frame's arc: the flown-out portion, trailing {@link #TRAIL}
         * of the arc behind the head. In world units.
         */
        private int arc(float t) {
            double u1 = Mth.clamp(t / ticks, 0.0, 1.0);
            // The tail trails the head by TRAIL (0.35) of the arc.
            double u0 = Math.max(0, u1 - TRAIL);
            // After a short while the tail also leaves the maw.
            double tail = Mth.clamp((t - 18.0) / ticks, 0, 1);
            // With ticks = 100 at t = 100 the trail would give 0.65 but the tail gives 0.82 × 0.85
            // ≈ 0.70, so the tail wins.
            u0 = Math.max(u0, tail * 0.85);
            // After the landing the tail catches up to it within a second.
            if (t > ticks) {
                // The tail gains 0.05 per tick after landing, so it reaches the head within 20
                // ticks.
                u0 = Math.min(1, u0 + (t - ticks) / 20.0);
            }
            // Too short to draw; callers skip the ribbon when fewer than two points come back.
            if (u1 - u0 < 0.005) {
                return 0;
            }
            int n = px.length;
            for (int i = 0; i < n; i++) {
                // Samples are even in u, not in distance along the arc.
                double u = u0 + (u1 - u0) * i / (n - 1.0);
                BehemothVomitPlan.at(m, c, l, u, p);
                px[i] = p[0];
                py[i] = p[1];
                pz[i] = p[2];
                // Tail (i=0) → head (i=n-1). Thickest mid-length, thinning as
                // the jet flies on.
                double along = i / (n - 1.0);
                // Ends get 0.6 of the width and the middle the full width; at u = 1 the middle is
                // 14 × 0.45 = 6.3.
                widths[i] = JET_WIDTH * (1.0 - 0.55 * u) * (0.6 + 0.4 * Math.sin(Math.PI * along));
                // Faint at both ends, densest around the middle.
                alphas[i] = (float) (Math.sin(Math.PI * Math.min(1, along * 1.15)) * 0.85 + 0.15 * along);
            }
            return n;
        }

        @Override
        public void renderShade(ClientEnderFx.Geo g, float partialTick) {
            float t = t(partialTick);
            if (t < 0) {
                return;
            }
            // The jet shortens from the tail after the landing and fades out
            // over a second.
            float fade = 1 - smooth((t - ticks) / 20f);
            int n = arc(t);
            if (n > 1) {
                g.ribbonD(px, py, pz, widths, alphas, n, SLUDGE[lineage].alpha(0.85f * fade));
            }
            // Clouds pouring out of the mouth over the first ticks of flight.
            if (t < 26) {
                float a = 0.7f * (1 - t / 26f);
                Vec3 maw = new Vec3(m[0], m[1], m[2]);
                for (int i = 0; i < 4; i++) {
                    // Puffs sit at u = 0.02, 0.038, 0.056 and 0.074, the first few percent of the
                    // arc.
                    double u = 0.02 + i * 0.018;
                    BehemothVomitPlan.at(m, c, l, u, p);
                    g.puff(new Vec3(p[0], p[1], p[2]), 10 + i * 3 + t * 0.4, SLUDGE[lineage].alpha(a));
                }
                // And a bigger one right at the mouth.
                g.puff(maw, 14, SLUDGE[lineage].alpha(0.5f * a));
            }
        }

        @Override
        public void renderLight(ClientEnderFx.Geo g, float partialTick) {
            float t = t(partialTick);
            if (t < 0) {
                return;
            }
            // The jet's light rides with it, fading after the landing.
            float fade = 1 - smooth((t - ticks) / 20f);
            int n = arc(t);
            if (n > 1) {
                // A slimmer, brighter twin of the shell.
                for (int i = 0; i < n; i++) {
                    // This scales the arrays in place; it does not compound only because arc()
                    // refills them on every call.
                    widths[i] *= 0.45;
                }
                g.ribbonD(px, py, pz, widths, alphas, n, LIGHT[lineage].alpha(0.28f * fade));
            }
            // A glow at the head while it is still in the air.
            if (t < ticks) {
                // This overwrites p, which arc() has already copied into px, py and pz.
                BehemothVomitPlan.at(m, c, l, Mth.clamp(t / ticks, 0.0, 1.0), p);
                g.glowBall(new Vec3(p[0], p[1], p[2]), 26, LIGHT[lineage].alpha(0.12f), 20);
            }
        }
    }

    // ---------------------------------------------------------------- the splash

    /**
     * Ground contact: a ring of sludge and dust spreading out from the landing,
     * and a dust plume rising over the centre. Lasts four seconds.
     */
    private static final class Splash implements ClientEnderFx.Effect {
        private final Vec3 at;
        private final int lineage;
        private int age;

        Splash(Vec3 at, int lineage) {
            this.at = at;
            this.lineage = lineage;
        }

        @Override
        public boolean tick(ClientLevel level) {
            // 80 ticks, four seconds at 20 ticks per second.
            return ++age > 80;
        }

        @Override
        public void renderShade(ClientEnderFx.Geo g, float partialTick) {
            float t = age + partialTick;
            float a = 1 - smooth(t / 80f);
            // Spatters in the ring around the point of impact.
            for (int i = 0; i < 10; i++) {
                // Adding the lineage turns the ring by that many radians, so lineages scatter
                // differently.
                double ang = i * Math.PI * 2.0 / 10.0 + lineage;
                // The ring radius grows from 6 to 28 over the first 25 ticks.
                double r = 6 + 22 * smooth(t / 25f);
                Vec3 dot = at.add(Math.cos(ang) * r, 3 + 2.5 * Math.sin(i * 1.7), Math.sin(ang) * r);
                // Spatters 0, 3, 6 and 9 take the sludge colour; the rest are dust.
                g.puff(dot, 7 + 0.12 * t, (i % 3 == 0 ? SLUDGE[lineage] : DUST).alpha(0.55f * a));
            }
            // The dust plume rising over the centre.
            g.puff(at.add(0, 6 + 0.1 * t, 0), 14 + 0.2 * t, DUST.alpha(0.45f * a));
        }
    }

}
