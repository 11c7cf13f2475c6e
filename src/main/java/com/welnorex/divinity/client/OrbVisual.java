/*
 * Layers a glowing orb from DivineFxGeo calls in a fixed order: outer halo flares, a field sphere,
 * inner flares and a star, then three tilted rings and four random arcs. Colours come from a
 * constant palette whose alpha is scaled by intensity, and divine swaps the gold rim for a paler
 * one.
 */
package com.welnorex.divinity.client;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Draws a glowing orb: halo flares, a field sphere, spinning rings and small arcs. */
final class OrbVisual {
    /**
     * Full-opacity base colours; each use sets its own alpha through alpha().
     */
    private static final DivineFxGeo.Rgba WHITE = new DivineFxGeo.Rgba(1.0F, 1.0F, 1.0F, 1.0F);
    private static final DivineFxGeo.Rgba CORE = new DivineFxGeo.Rgba(1.0F, 0.97F, 0.78F, 1.0F);
    private static final DivineFxGeo.Rgba GOLD = new DivineFxGeo.Rgba(1.0F, 0.76F, 0.20F, 1.0F);
    private static final DivineFxGeo.Rgba AMBER = new DivineFxGeo.Rgba(1.0F, 0.48F, 0.08F, 1.0F);
    private static final DivineFxGeo.Rgba DIVINE = new DivineFxGeo.Rgba(1.0F, 0.95F, 0.85F, 1.0F);

    private OrbVisual() {
    }

    static void draw(DivineFxGeo g, Vec3 center, double radius, float time, float intensity, boolean divine) {
        // Orbs this small or smaller are skipped entirely.
        if (radius <= 0.005) return;
        DivineFxGeo.Rgba rim = divine ? DIVINE : GOLD;

        g.flare(center, radius * 3.20, rim.alpha(0.18F * intensity));
        g.flare(center, radius * 1.90, AMBER.alpha(0.22F * intensity));
        g.fieldSphere(center, radius, CORE.alpha(0.22F * intensity), rim.alpha(0.95F * intensity), 8, 16, time * 0.15);
        g.flare(center, radius * 0.90, CORE.alpha(0.90F * intensity));
        g.flare(center, radius * 0.45, WHITE.alpha(intensity));
        g.star(center, radius * 2.60, radius * 0.08, time * 0.07, WHITE.alpha(0.70F * intensity));

        for (int i = 0; i < 3; i++) {
            // Tilts of 0.6, 1.5 and 2.4 radians from vertical, with each ring spinning about Y at
            // its own speed and phase.
            double tilt = 0.6 + i * 0.9;
            double spin = time * (0.21 + 0.07 * i) + i * 2.1;
            Vec3 normal = new Vec3(
                    Math.sin(tilt) * Math.cos(spin),
                    Math.cos(tilt),
                    Math.sin(tilt) * Math.sin(spin));
            g.softRing(center, normal, radius * (1.15 + 0.12 * i), radius * 0.09,
                    rim.alpha(0.70F * intensity), 28);
        }

        // The seed changes only every 2 units of time, so the arcs hold their shape for that span
        // and then jump; folding in the radius makes orbs of different sizes differ.
        RandomSource random = RandomSource.create(
                (long) Math.floor(time / 2.0F) * 7919L + (long) (radius * 1000.0));
        for (int i = 0; i < 4; i++) {
            Vec3 a = center.add(onSphere(random).scale(radius * 1.05));
            Vec3 b = center.add(onSphere(random).scale(radius * 1.40));
            g.bolt(a, b, radius * 0.03, 4, radius * 0.25, random,
                    WHITE.alpha(0.85F * intensity), rim.alpha(0.40F * intensity), 0);
        }
    }

    /**
     * Height is uniform in -1..1 and the angle is uniform around Y, which spreads the points
     * evenly over the unit sphere.
     */
    private static Vec3 onSphere(RandomSource random) {
        double z = random.nextDouble() * 2.0 - 1.0;
        double a = random.nextDouble() * Math.PI * 2.0;
        double r = Math.sqrt(1.0 - z * z);
        return new Vec3(Math.cos(a) * r, z, Math.sin(a) * r);
    }
}
