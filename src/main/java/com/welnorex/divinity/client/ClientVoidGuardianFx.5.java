package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.PanoptesEntity;
import com.welnorex.divinity.entity.VoidGuardianEntity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientVoidGuardianFx {

    private static final Rgba WHITE = new Rgba(1.00f, 1.00f, 1.00f, 1.0f);
    private static final Rgba EDGE = new Rgba(0.95f, 0.90f, 1.00f, 1.0f);
    private static final Rgba PALE = new Rgba(0.80f, 0.70f, 1.00f, 1.0f);
    private static final Rgba VIOLET = new Rgba(0.55f, 0.28f, 1.00f, 1.0f);
    private static final RandomSource RANDOM = RandomSource.create();

    private record Rgba(float r, float g, float b, float a) {
        Rgba alpha(float k) {
            // Scaled alpha is clamped to [0, 1], so factors above 1 cannot overflow it.
            return new Rgba(r, g, b, Mth.clamp(a * k, 0.0f, 1.0f));
        }
    }

    private interface Effect {
        // Returns true once the effect has finished and can be removed.
        boolean tick(ClientLevel level);

        default void renderVoid(Geo g, float partialTick) {}

        default void renderGlow(Geo g, float partialTick) {}

        default void onRemoved() {}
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
            return ++age >= life;
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            // Fade is quadratic, so at half life it is 0.25. The outer flare grows from 0.7 to 1.2
            // times the radius.
            float p = Mth.clamp((age + partialTick) / life, 0.0f, 1.0f);
            float fade = (1.0f - p) * (1.0f - p);
            double size = radius * (0.7 + 0.5 * p);
            g.flare(at, size, color.alpha(0.8f * fade));
            g.flare(at, radius * 0.3, WHITE.alpha(fade));
        }
    }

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
            float p = Mth.clamp((age + partialTick) / life, 0.0f, 1.0f);
            // The ring expands with an ease-out while its width halves and its alpha drops to zero
            // over its life.
            g.billboardRing(at, radius * easeOut(p), width * (1.0f - 0.5f * p),
                color.alpha(0.9f * (1.0f - p)), 40);
        }
    }

    private static final class AegisReform implements Effect {
        private final int guardianId;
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
            // Lives LIFE + 4 = 16 ticks. The last four ticks fade the converged shell out.
            return ++age >= LIFE + 4;
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            VoidGuardianEntity guardian = net.minecraft.client.Minecraft.getInstance().level == null ? null
                : guardian(net.minecraft.client.Minecraft.getInstance().level, guardianId);
            Vec3 center = guardian == null ? fallback : aegisCenter(guardian, partialTick);
            float t = age + partialTick;
            float p = Mth.clamp(t / LIFE, 0.0f, 1.0f);
            // Fade rises with progress until LIFE, then drops linearly to 0 over four ticks.
            float fade = t < LIFE ? p : Math.max(0.0f, 1.0f - (t - LIFE) / 4.0f);
            // The hexagons converge from radius 8.5 to 4.5.
            double radius = 4.5 + 4.0 * (1.0 - easeOut(p));
            for (net.minecraft.world.phys.Vec3 dir : dirs) {
                net.minecraft.world.phys.Vec3 at = center.add(dir.scale(radius));
                Vec3[] basis = Geo.basis(dir);
                net.minecraft.world.phys.Vec3 last = null;
                // Seven vertices with the first and last at the same angle close each hexagon with
                // six bars.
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
            // The closing ring appears two ticks before the hexagons finish converging.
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
            net.minecraft.world.phys.Vec3 c = guardian == null ? chest : aegisCenter(guardian, 0.0f);
            if (age < ticks) {
                for (int i = 0; i < 3; i++) {
                    net.minecraft.world.phys.Vec3 dir = randomDirection();
                    net.minecraft.world.phys.Vec3 far = c.add(dir.scale(6.0));
                    // Each tick a particle covers 12% of its gap to the center. From 6 blocks that
                    // is 0.72 per tick.
                    net.minecraft.world.phys.Vec3 drift = c.subtract(far).scale(0.12);
                    particle(level, ParticleTypes.ENCHANTED_HIT, far.x, far.y, far.z, drift.x, drift.y, drift.z);
                }
            }
            // The burst fires only when age equals ticks. Age is 1 on the first tick, so ticks
            // must be at least 1 for it to fire. The effect is removed two ticks later.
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
     * Distance in the XZ plane only. Height is ignored.
     */
    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static final Rgba COSMOS = new Rgba(0.17f, 0.10f, 0.62f, 1.0f);
    private static final Rgba GOLD = new Rgba(1.00f, 0.80f, 0.42f, 1.0f);
    private static final DustParticleOptions GOLD_DUST =
        new DustParticleOptions(new Vector3f(1.0f, 0.78f, 0.38f), 0.6f);
    private static final double TETHER_WIDTH = 0.3;
    private static final int TETHER_SEGMENTS = 24;

    private static net.minecraft.world.phys.Vec3 lordHeart(ClientLevel level, VoidGuardianEntity guardian,
                                                           float partialTick) {
        return guardian.servesPanoptes() ? heartOf(level, guardian.lordId(), partialTick) : null;
    }

    private static net.minecraft.world.phys.Vec3 heartOf(ClientLevel level, int bossId, float partialTick) {
        // A negative boss id means no lord. The heart is the boss's vertical midpoint.
        Entity entity = bossId >= 0 && level != null ? level.getEntity(bossId) : null;
        if (entity instanceof PanoptesEntity boss && !boss.isRemoved()) {
            return boss.getPosition(partialTick).add(0.0, boss.getBbHeight() * 0.5, 0.0);
        }
        return null;
    }

    private static float presence(VoidGuardianEntity guardian, float partialTick) {
        if (!guardian.servesPanoptes()) {
            return 1.0f;
        }
        // A guardian serving Panoptes is as visible as the stronger of blink and dissolve allows.
        // Other guardians are always fully present.
        return 1.0f - Math.max(guardian.getClientBlink(partialTick), guardian.getClientDissolve(partialTick));
    }

    private static net.minecraft.world.phys.Vec3 breastplate(VoidGuardianEntity guardian, float partialTick) {
        // Falls back to 4.4 blocks above the feet when the client core position is not fresh.
        return partsFresh(guardian) ? guardian.clientCore
            : guardian.getPosition(partialTick).add(0.0, 4.4, 0.0);
    }

    private static List<Vec3> tetherPoints(ClientLevel level, VoidGuardianEntity guardian, float partialTick) {
        // Null means no tether is drawn: the guardian is not bound, it is invisible, the tether
        // has not grown, or the lord is not loaded.
        if (!guardian.servesPanoptes() || guardian.isInvisible()) {
            return null;
        }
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

    /**
     * Returns 25 points from "from" toward "to", or null when the ends are under one block apart.
     * Reach shortens the band, so with reach below 1 the last point stops partway along the delta.
     */
    private static List<Vec3> bond(Vec3 from, Vec3 to, float reach, float time, int seed) {
        Vec3 delta = to.subtract(from);
        double full = delta.length();
        if (full < 1.0) {
            return null;
        }
        // The side axis is horizontal and perpendicular to the tether. When the tether is almost
        // vertical the cross product vanishes, so a fixed X axis is used instead of normalizing a
        // zero vector.
        Vec3 side = delta.cross(Geo.UP);
        side = side.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
        // Sag grows at 6% of the span and is capped at 1.6, which it reaches at about 26.7 blocks.
        double sag = Math.min(1.6, full * 0.06);
        List<Vec3> points = new ArrayList<>(TETHER_SEGMENTS + 1);
        for (int i = 0; i <= TETHER_SEGMENTS; i++) {
            double u = reach * i / (double) TETHER_SEGMENTS;
            // sin(pi * u) is zero at u = 0 and u = 1, so sag and weave pin both ends. Example: at
            // u = 0.5 the full sag and 0.35 weave apply.
            double ease = Math.sin(Math.PI * u);
            double weave = Math.sin(time * 0.07 + u * 5.0 + seed) * 0.35 * ease;
            points.add(from.add(delta.scale(u))
                .add(side.scale(weave))
                .add(0.0, -sag * ease, 0.0));
        }
        return points;
    }

    /**
     * Fades geometry out as the camera nears it: 0 within 1.5 blocks, rising linearly to 1 at 4.5.
     * Example: at 3 blocks the factor is 0.5.
     */
    private static float nearCamera(Vec3 camera, Vec3 point) {
        return Mth.clamp((float) ((camera.distanceTo(point) - 1.5) / 3.0), 0.0f, 1.0f);
    }

    private static void drawBandVoid(Geo g, List<Vec3> points, double width, float k) {
        int n = points.size();
        double[] widths = new double[n];
        for (int i = 0; i < n; i++) {
            Vec3 point = points.get(i);
            // Width gains 0.003 per block of camera distance so the band does not thin to nothing
            // far away. Example: at 100 blocks it adds 0.3.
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
        // The halo is sized from the middle point's distance, capped at 2.1 from 120 blocks on.
        // The list must not be empty.
        double far = g.camera.distanceTo(points.get(n / 2));
        double halo = 0.9 + Math.min(1.2, far * 0.01);
        g.rims(points, widths, halo, fades, PALE.alpha(0.55f), COSMOS.alpha(0.5f));
    }

    private static void renderTetherLight(Geo g, VoidGuardianEntity guardian, List<Vec3> points, float partialTick) {
        float k = Math.min(1.0f, guardian.getClientTether(partialTick) * 1.5f)
            * presence(guardian, partialTick);
        tetherLight(g, points, guardian.tickCount + partialTick, guardian.getId(), k);
    }

    private static void tetherLight(Geo g, List<Vec3> points, float time, int id, float k) {
        drawBandLight(g, points, TETHER_WIDTH, 1.0f);
        float seed = (id % 7) * 0.13f;
        for (int s = 0; s < 4; s++) {
            // Four sparks spaced a quarter apart travel along the tether, wrapping every 1 / 0.018
            // ≈ 56 ticks. The sin(pi * u) factor makes each one fade in at the root and out at the
            // far end.
            float u = (time * 0.018f + s / 4.0f + seed) % 1.0f;
            Vec3 point = along(points, u);
            float a = Mth.sin((float) Math.PI * u) * k * nearCamera(g.camera, point);
            g.flare(point, 0.3, GOLD.alpha(0.55f * a));
            g.flare(point, 0.1, WHITE.alpha(0.6f * a));
        }
        for (int s = 0; s < 2; s++) {
            float u = (time * 0.011f + s / 2.0f + seed * 1.7f) % 1.0f;
            Vec3 point = along(points, u);
            float a = Mth.sin((float) Math.PI * u) * k * nearCamera(g.camera, point);
            g.flare(point, 0.75, VIOLET.alpha(0.35f * a));
        }
        Vec3 root = points.get(0);
        float near = nearCamera(g.camera, root);
        g.flare(root, 0.9, COSMOS.alpha(0.6f * k * near));
        g.billboardRing(root, 0.45, 0.12, EDGE.alpha(0.5f * k * near), 16);
    }

    /**
     * Maps f in [0, 1] onto the polyline. The index is capped at size - 2 so that f = 1 still has
     * a next point and lands on the last point with weight 1. The list needs at least two points.
     * Example: with 25 points and f = 0.5, at = 12.0, so the result is point 12.
     */
    private static Vec3 along(List<Vec3> points, float f) {
        double at = Mth.clamp(f, 0.0f, 1.0f) * (points.size() - 1);
        int i = Math.min(points.size() - 2, (int) at);
        return points.get(i).lerp(points.get(i + 1), at - i);
    }

    private static final class Rift implements Effect {
        private final int guardianId;
        private final net.minecraft.world.phys.Vec3 chest;
        private final int ticks;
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
            // A missing guardian only counts as gone after the first two ticks. A rift whose
            // guardian vanished closes without the flare, shell, burst or shake.
            boolean gone = age > 2 && level.getEntity(guardianId) == null;
            // closeAt is latched once, and the closing animation runs for CLOSE ticks from then
            // on.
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
                for (int i = 0; i < 4; i++) {
                    net.minecraft.world.phys.Vec3 dir = randomDirection();
                    net.minecraft.world.phys.Vec3 far = chest.add(dir.scale(3.0 + RANDOM.nextDouble() * 3.0));
                    // Particles are drawn toward a point at their own height band (dir.y * 3) on
                    // the rift axis, so they converge on the slit rather than on one point. Each
                    // tick they cover 15% of the gap.
                    net.minecraft.world.phys.Vec3 drift = chest.add(0.0, dir.y * 3.0, 0.0)
                        .subtract(far).scale(0.15);
                    particle(level, i == 0 ? ParticleTypes.END_ROD : ParticleTypes.REVERSE_PORTAL,
                        far.x, far.y, far.z, drift.x, drift.y, drift.z);
                }
                bulk(level, ParticleTypes.SQUID_INK,
                    chest.x + spread(0.4), chest.y + spread(3.0), chest.z + spread(0.4),
                    0.0, 0.0, 0.0);
            }
            return closeAt >= 0 && age - closeAt >= CLOSE;
        }

        /**
         * Opening eases out over "ticks". After closeAt the value falls linearly to 0 over CLOSE
         * ticks.
         */
        private float open(float partialTick) {
            float lifetime = age + partialTick;
            if (closeAt < 0) {
                return easeOut(Math.min(1.0f, lifetime / ticks));
            }
            return 1.0f - Mth.clamp((lifetime - closeAt) / (float) CLOSE, 0.0f, 1.0f);
        }

        private List<List<Vec3>> edges(Vec3 camera, float open, float time) {
            Vec3 view = camera.subtract(chest);
            // The side axis is horizontal and perpendicular to the view direction, so the slit
            // always faces the camera.
            Vec3 side = Geo.UP.cross(view);
            side = side.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
            double height = 4.6 * open;
            double width = 1.3 * open;
            List<Vec3> left = new ArrayList<>();
            List<Vec3> right = new ArrayList<>();
            for (int i = 0; i <= 14; i++) {
                double f = -1.0 + 2.0 * i / 14.0;
                // sqrt(1 - f²) gives a lens outline that is zero at the top and bottom tips. The
                // sine term wobbles the width between 80% and 100%. Each edge has 15 points, so
                // there are 14 quads.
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
            // A nearly closed rift is skipped to avoid degenerate quads.
            if (open <= 0.01f) {
                return;
            }
            List<List<Vec3>> edges = edges(g.camera, open, age + partialTick);
            List<Vec3> left = edges.get(0);
            List<Vec3> right = edges.get(1);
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
         * Tracks the guardian while it exists and keeps its last position afterward, so the effect
         * can finish in place once the entity is gone.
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
            // The tick uses partialTick 1.0, the position at the end of this tick.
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
                float p = lifetime / ticks;
                // sin(pi * p) makes the streak zero-width at the start and end of the dissolve.
                // Its length shrinks to half by the end.
                double width = 0.7 * Mth.sin((float) Math.PI * p);
                g.voidStreak(c.add(0.0, -3.9 * (1.0 - p * 0.5), 0.0),
                    c.add(0.0, 3.9 * (1.0 - p * 0.5), 0.0),
                    width, width);
            } else {
                // After the dissolve, a void orb shrinks from 1.4 to 0 over AFTER ticks.
                g.voidOrb(c, 1.4 * Math.max(0.0, 1.0 - (lifetime - ticks) / (float) AFTER));
            }
        }

        @Override
        public void renderGlow(Geo g, float partialTick) {
            float lifetime = age + partialTick;
            float p = Mth.clamp(lifetime / ticks, 0.0f, 1.0f);
            Vec3 c = at(partialTick);
            float fade = lifetime < ticks ? 1.0f : Math.max(0.0f, 1.0f - (lifetime - ticks) / (float) AFTER);
            g.billboardRing(c, 4.5 * (1.0 - easeOut(p)) + 0.2, 0.35, EDGE.alpha(0.7f * fade), 40);
            g.streak(c.add(0.0, -4.0 * (1.0f - p), 0.0),
                c.add(0.0, 4.0 * (1.0f - p), 0.0),
                0.12, 0.12, EDGE.alpha(0.8f * fade), EDGE.alpha(0.8f * fade));
            g.flare(c, 2.0 + 1.5 * p, VIOLET.alpha(0.4f * fade));
        }
    }

}
