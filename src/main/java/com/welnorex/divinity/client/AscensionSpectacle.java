package com.welnorex.divinity.client;

import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.ritual.altar.AltarPhases;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * The ascension spectacle of the Altar of Renewal, retuned to each tier: the ritual envelope
 * drawn from the phase alone, the invitation, the coronation burst and the apotheosis sky moment.
 * Every primitive goes through {@link DivineFxGeo}; only the per-tier rune layouts and the
 * sequencing live in this file.
 */
final class AscensionSpectacle {

    // Shared palette.
    static final DivineFxGeo.Rgba WHITE = new DivineFxGeo.Rgba(1, 1, 1, 1);
    static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /** Duration of the apotheosis sequence, ticks. */
    static final int APOTHEOSIS_TICKS = 220;

    /** Duration of the coronation burst, ticks. */
    static final int BURST_TICKS = 100;

    /** World height where the sky moment appears (relative to the altar base). */
    static final double SIGN_HEIGHT = 54.0;

    /** World height the rising light column reaches (relative to the altar base). */
    static final double PILLAR_HEIGHT = 300.0;

    /** Per-tier ladder rungs, bottom → top (heights above the feet, radii). */
    private static final double[] LADDER_HEIGHT = {2.7, 4.0, 5.2, 6.3, 7.3};
    /**
     * Both ladder tables have five entries, one per rung, and are indexed by rung number. ladder()
     * never returns more than 5 (TRUE_DEITY), so a tier with more rungs needs longer tables.
     * climbingRunes also reads the top rung at ladder() - 1.
     */
    private static final double[] LADDER_RADIUS = {1.2, 1.0, 0.85, 0.72, 0.62};

    private AscensionSpectacle() {
    }

    /** @param t  ritual progress 0→1
     *  @param oblation   soul-offering intensity, 0 outside
     *  @param convergence power funnel intensity, 0 outside
     *  @param revelation implosion/release over the final flash (0 → 1), 0 outside */
    record Scene(float time, float t, AscensionStage stage, DivineFxGeo.Rgba theme, Vec3 feet,
                 Vec3 chest, Vec3 heart, float oblation, float convergence, float revelation,
                 long seed) {
    }

    /**
     * DEITY and any other stage not listed fall to the gold default. The same applies to accent,
     * ladder and star.
     */
    static DivineFxGeo.Rgba theme(AscensionStage stage) {
        return switch (stage) {
            case CREATIVITY -> DivineFxGeo.Rgba.rgb(0xDDF3FF, 1);
            case TRUE_DEITY -> DivineFxGeo.Rgba.rgb(0x3B5BFF, 1);
            default -> DivineFxGeo.Rgba.rgb(0xFFC94A, 1);
        };
    }

    static DivineFxGeo.Rgba accent(AscensionStage stage) {
        return switch (stage) {
            case CREATIVITY -> DivineFxGeo.Rgba.rgb(0x9FD8FF, 1);
            case TRUE_DEITY -> DivineFxGeo.Rgba.rgb(0xFFD36B, 1);
            default -> DivineFxGeo.Rgba.rgb(0xFF9A1F, 1);
        };
    }

    /** Steps on the climbable ladder. */
    static int ladder(AscensionStage stage) {
        return switch (stage) {
            case CREATIVITY -> 4;
            case TRUE_DEITY -> 5;
            default -> 3;
        };
    }

    /** Per-tier star-polygon {points, step} for the rune circles. */
    private static int[] star(AscensionStage stage) {
        return switch (stage) {
            case CREATIVITY -> new int[]{7, 3};
            case TRUE_DEITY -> new int[]{8, 3};
            default -> new int[]{6, 2};
        };
    }

    /** Eased orbit progress over the start of the ritual. */
    static float orbit(float t) {
        return AltarPhases.smooth(0.06F, 0.26F, t);
    }

    // ===================================================================
    // Ritual envelope — drawn every frame from the phase alone
    // ===================================================================

    /** The ritual acts, drawn from the phase alone: the call from the ground → the oblation,
     *  ladder and pillar beams → the coronation and the implosion into the heart. */
    static void ritual(DivineFxGeo g, Scene s) {
        var theme = s.theme();
        var bright = theme.mix(WHITE, 0.45F);
        float time = s.time();
        float t = s.t();
        float revealI = s.revelation();

        // Act 1 — the call: a glow on the ground under the feet, with a column and a helix
        // rising from it.
        float toChest = 1f - AltarPhases.smooth(0.12F, 0.24F, t);
        if (toChest > 0f) {
            var ground = new Vec3(s.feet().x, 0.03, s.feet().z);
            float k = AltarPhases.smooth(0f, 0.04F, t) * toChest;
            g.disc(ground, AscensionSpectacle.UP, 1.3, bright.alpha(0.35F * k),
                    theme.alpha(0F), 40);
            g.softRing(ground, AscensionSpectacle.UP, 1.1 + 0.15 * Mth.sin(time * 0.3F), 0.12,
                    WHITE.alpha(0.6F * k), 48);
            double ascend = s.feet().y + 2.2;
            g.streak(ground, new Vec3(ground.x, ascend, ground.z), 0.8 * k, 0.25 * k,
                    bright.alpha(0.3F * k), theme.alpha(0F));
            helix(g, ground, ascend - ground.y, 0.75, time, bright, k);
        }

        // Act 1 — the stage's own runes turn under the feet.
        float wardK = AltarPhases.smooth(0.01F, 0.06F, t)
                * (1f - AltarPhases.smooth(0.93F, 1f, t));
        if (wardK > 0f) {
            // gather runs from 0.55 up to 1.15 when oblation and convergence are both 1.
            float gather = 0.55F + 0.25F * s.oblation() + 0.35F * s.convergence();
            // The ward radius grows from 0.81 to 1.35 as it fades in.
            runeCircle(g, s.feet().add(0, -0.06, 0), 1.35 * (0.6 + 0.4 * wardK), s.stage(),
                    time * 0.012, theme, gather * wardK, s.seed());
        }

        // Act 2 — the oblation: a column of soul from heart to chest with motes riding it,
        // the essence spiralling in, and a second helix climbing the body.
        if (s.oblation() > 0f) {
            float o = s.oblation();
            var from = s.heart();
            var to = s.chest();
            g.streak(from, to, 0.16 * o, 0.12 * o, bright.alpha(0.35F * o), bright.alpha(0.35F * o));
            g.streak(from, to, 0.04 * o, 0.03 * o, WHITE.alpha(0.85F * o), WHITE.alpha(0.85F * o));
            for (int m = 0; m < 4; m++) {
                // u cycles through [0, 1) only while time is non-negative. Java's % keeps the sign
                // of the dividend.
                double u = (time * 0.05 + m / 4.0) % 1.0;
                g.flare(from.add(to.subtract(from).scale(u)), 0.14, WHITE.alpha(0.7F * o));
            }
            essence(g, s, o);
            helix(g, s.feet().add(0, -0.4, 0),
                    2.9 + 1.2 * s.convergence(), 1.05, time * 0.6F, bright, 0.75F * o);
            g.streak(s.feet().add(0, -0.3, 0), s.feet().add(0, 2.4, 0), 0.9 * o, 0.6 * o,
                    theme.alpha(0.16F * o), theme.alpha(0F));
        }

        // The climbable ladder — rungs light bottom → top (staggered by phase), then collapse.
        int rungs = AscensionSpectacle.ladder(s.stage());
        // Rungs only ever light in index order because their start phases rise with i. The
        // continue therefore skips only a tail of unlit rungs, and below is always the rung
        // directly underneath, or null for the bottom one.
        Vec3 below = null;
        double belowR = 0;
        float belowK = 0;
        for (int i = 0; i < rungs; i++) {
            // Rung starts are spread over phase 0.26 to 0.70, each fading in over 0.06. With 3
            // rungs they start at 0.26, about 0.407 and about 0.553.
            float start = 0.26F + 0.44F * i / rungs;
            float k = AltarPhases.smooth(start, start + 0.06F, t);
            if (k <= 0f) {
                continue;
            }
            // The collapse starts with the top rung at 0.90, and lower rungs start 0.015 later per
            // step. All rungs finish at 0.985, so the ladder folds from the top down. With 5 rungs
            // the bottom one begins at 0.96.
            double collapse = AltarPhases.smooth(0.9F + 0.015F * (rungs - 1 - i), 0.985F, t);
            // A collapsing rung slides from its table height down to 0.95 above the feet while its
            // radius shrinks to 20 percent.
            double h = Mth.lerp(collapse, AscensionSpectacle.LADDER_HEIGHT[i], 0.95);
            double r = AscensionSpectacle.LADDER_RADIUS[i] * (0.5 + 0.5 * k) * (1.0 - 0.8 * collapse);
            var c = s.feet().add(0, h, 0);
            // A rung is dimmer without convergence and loses 60 percent of its brightness by the
            // end of its collapse.
            float rk = k * (0.55F + 0.45F * s.convergence()) * (float) (1.0 - 0.6 * collapse);
            // Neighbouring rungs turn in opposite directions, and higher rungs turn slightly
            // faster.
            double spin = i % 2 == 0 ? -time : time;
            runeCircle(g, c, r, s.stage(), spin * (0.02 + 0.006 * i), theme,
                    Math.min(1f, 1.3F * rk), s.seed() + i);
            g.flare(c, r * 0.9, theme.alpha(0.12F * rk));
            // The death flare follows sin(pi * collapse), peaking halfway through the collapse and
            // back to zero at its end.
            if (collapse > 0f && collapse < 1f) {
                // The rung flares out as it dies.
                g.flare(c, r * 1.4, WHITE.alpha((float) (0.5 * Math.sin(Math.PI * collapse))));
            }
            // Four rails between consecutive lit rungs.
            if (below != null) {
                // A rail uses the dimmer of its two rungs' fade-ins and goes out as the upper rung
                // collapses.
                float rk2 = Math.min(k, belowK) * (float) (1.0 - collapse);
                if (rk2 > 0f) {
                    for (int rail = 0; rail < 4; rail++) {
                        // The four rails sit at 45, 135, 225 and 315 degrees, drifting slowly with
                        // time.
                        double ang = rail * Math.PI * 0.5 + Math.PI * 0.25 + time * 0.01;
                        var a = below.add(Math.cos(ang) * belowR * 0.78, 0, Math.sin(ang) * belowR * 0.78);
                        var b = c.add(Math.cos(ang) * r * 0.78, 0, Math.sin(ang) * r * 0.78);
                        g.streak(a, b, 0.03, 0.03, bright.alpha(0.55F * rk2), bright.alpha(0.55F * rk2));
                        double u = (time * 0.04 + rail * 0.25 + i * 0.13) % 1.0;
                        g.flare(a.add(b.subtract(a).scale(u)), 0.09, WHITE.alpha(0.7F * rk2));
                    }
                }
            }
            below = c;
            belowR = r;
            belowK = k;
        }

        // The pillar columns beam into the chest while the soul is offered.
        pillarBeams(g, s);

        // The living aura clutching the body (dying down as the god rises).
        aura(g, s);
        climbingRunes(g, s);

        // Act 2 sustain — the concealing sphere.
        if (s.convergence() > 0f) {
            // At full revelation the sphere keeps 30 percent of its intensity and shrinks from
            // radius 2.2 to 0.88.
            float c = s.convergence() * (1f - 0.7F * revealI);
            var accent = accent(s.stage());
            g.fieldSphere(s.chest(), 2.2 * (1.0 - 0.6 * revealI),
                    theme.alpha(0.02F * c), accent.mix(WHITE, 0.3F).alpha(0.22F * c),
                    12, 24, time * 0.05);
            // The gloire swells then pinches shut.
            gloire(g, s.stage(), s.chest(), time, 0.75F * c, theme);
            g.flare(s.chest(), 1.2 + 1.6 * c, theme.alpha(0.08F * c));
        }

        // The coronation — the crown descends onto the head.
        coronation(g, s);

        // Act 3 — the implosion: additive rays racing inward to the heart.
        if (revealI > 0f) {
            implosion(g, s.chest(), revealI, time, theme, s.seed());
        }

        // A white flare at the chest, brightening through the acts.
        g.flare(s.chest(), 0.5 + 0.6 * s.oblation(),
                WHITE.alpha(0.12F + 0.1F * s.convergence() + 0.5F * revealI));
    }

    /** Columns of light from the pillars into the chest while the soul is offered. */
    private static void pillarBeams(DivineFxGeo g, Scene s) {
        // The pillar beams need the oblation and are gone at full revelation.
        float k = s.oblation() * (1f - s.revelation());
        if (k <= 0f) {
            return;
        }
        var bright = s.theme().mix(WHITE, 0.5F);
        // There is one beam per pillar, eight in all, with its flicker phase offset by the pillar
        // index.
        for (int i = 0; i < 8; i++) {
            var from = AltarPhases.pillarFocus(i);
            float flick = 0.6F + 0.4F * Mth.sin(s.time() * 0.2F + i * 0.8F);
            g.streak(from, s.chest(), 0.08 * k, 0.05 * k, s.theme().alpha(0.3F * k * flick),
                    bright.alpha(0.4F * k * flick));
            g.streak(from, s.chest(), 0.018, 0.012, WHITE.alpha(0.6F * k * flick),
                    WHITE.alpha(0.7F * k * flick));
            for (int m = 0; m < 2; m++) {
                double u = (s.time() * 0.035 + m * 0.5 + i * 0.07) % 1.0;
                g.flare(from.add(s.chest().subtract(from).scale(u)), 0.12, WHITE.alpha(0.7F * k));
            }
        }
    }

    /** Tongues of the own power playing over the body (dying down as it rises). */
    private static void aura(DivineFxGeo g, Scene s) {
        // The aura fades in from phase 0.1 to 0.4 and keeps 40 percent of its strength at full
        // revelation.
        float k = AltarPhases.smooth(0.1F, 0.4F, s.t()) * (1f - 0.6F * s.revelation());
        if (k <= 0f) {
            return;
        }
        var theme = s.theme();
        var accent = accent(s.stage());
        for (int i = 0; i < 18; i++) {
            // Periods run from 16 to 22 ticks, so the 18 tongues fall out of step with each other.
            float period = 16F + (i * 5) % 7;
            float cycle = (s.time() + i * 3.1F) / period;
            long gen = (long) Math.floor(cycle);
            float u = cycle - gen;
            // The seed mixes the tongue index with its cycle count, so a tongue keeps one random
            // layout for a whole cycle and takes a new one each cycle. The sin(pi * u) factors
            // below bring length and alpha to zero at the cycle boundary, so the change is not
            // seen.
            var rng = RandomSource.create(s.seed() * 131 + i * 7919L + gen * 104729L);
            double ang = rng.nextDouble() * Math.PI * 2;
            double r0 = 0.38 + 0.12 * rng.nextDouble();
            var base = s.feet().add(Math.cos(ang) * r0, 0.1 + 1.4 * rng.nextDouble()
                    + 0.8 * u, Math.sin(ang) * r0);
            double len = (0.35 + 0.5 * rng.nextDouble()) * (0.6 + 0.8 * s.convergence())
                    * Math.sin(Math.PI * u);
            var tip = base.add(0.06 * Math.sin(s.time() * 0.3 + i), len,
                    0.06 * Math.cos(s.time() * 0.3 + i));
            float a = k * (float) Math.sin(Math.PI * u);
            var c = (i % 3 == 0 ? accent : theme).mix(WHITE, 0.25F);
            g.streak(base, tip, 0.09, 0.0, c.alpha(0.45F * a), c.alpha(0F));
            g.streak(base, tip, 0.03, 0.0, WHITE.alpha(0.6F * a), WHITE.alpha(0F));
        }
    }

    /** Small rune sigils spiral steadily up the climbable ladder while the god is veiled. */
    private static void climbingRunes(DivineFxGeo g, Scene s) {
        // The climbing runes appear from phase 0.28 to 0.40 and are gone at full revelation.
        float k = AltarPhases.smooth(0.28F, 0.4F, s.t()) * (1f - s.revelation());
        if (k <= 0f) {
            return;
        }
        double topH = AscensionSpectacle.LADDER_HEIGHT[AscensionSpectacle.ladder(s.stage()) - 1];
        for (int i = 0; i < 16; i++) {
            double u = (s.time() * 0.006 + i / 16.0) % 1.0;
            double ang = u * Math.PI * 6 + i * 0.4;
            // Each sigil climbs three turns (6 pi) while its radius narrows from 1.3 to 0.7.
            double r = 1.3 - 0.6 * u;
            var at = s.feet().add(Math.cos(ang) * r, 0.5 + topH * u, Math.sin(ang) * r);
            // Flat rune glyph: a small quad facing out along the spiral.
            var radial = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            double size = 0.08;
            float a = k * (float) Math.sin(Math.PI * u);
            var c = (i % 4 == 0 ? WHITE : s.theme().mix(WHITE, 0.4F)).alpha(0.85F * a);
            var up = new Vec3(0, 1, 0);
            // radial x up is the horizontal tangent, so each glyph stands upright facing out from
            // the spiral.
            g.quad(at.add(up.scale(size * 1.6)), at.add(radial.cross(up).scale(size)),
                    at.subtract(up.scale(size * 1.6)), at.subtract(radial.cross(up).scale(size)),
                    c, c.alpha(c.a() * 0.4F), c, c.alpha(c.a() * 0.4F));
            g.flare(at, 0.12, s.theme().alpha(0.3F * a));
        }
    }

    /** The crown descending onto the head. Tier picks how it looks; the fall is always the same. */
    private static void coronation(DivineFxGeo g, Scene s) {
        float down = AltarPhases.smooth(0.84F, 0.97F, s.t());
        // The crown starts fading in at 0.82, before its fall begins at 0.84. It fades out from
        // 0.975 to 1.
        float k = AltarPhases.smooth(0.82F, 0.86F, s.t())
                * (1f - AltarPhases.smooth(0.975F, 1f, s.t()));
        if (k <= 0f) {
            return;
        }
        // This is a quadratic ease-out; for example, down = 0.5 gives 0.75.
        double ease = 1.0 - Math.pow(1.0 - down, 2); // eases onto the head
        var center = s.feet().add(0, 2.15, 0); // the head
        // The crown starts 18 blocks above the head with radius 8.35 and ends on the head with
        // radius 0.35. The band width also shrinks from 0.66 to 0.06.
        var c = center.add(0, 18.0 * (1.0 - ease), 0);
        double r = 0.35 + 8.0 * (1.0 - ease);
        var theme = s.theme();
        var accent = accent(s.stage());
        var u = new Vec3(1, 0, 0);
        var w = new Vec3(0, 0, 1);
        // Major band + thin white band + an inner ring.
        double bw = 0.06 + 0.6 * (1.0 - ease);
        if (s.stage() == AscensionStage.CREATIVITY) {
            DivineForms.prismaticRing(g, c, u, w, r, bw * 1.6, 72, s.time(), 0, 0.6F * k, 0.2F);
            DivineForms.prismaticRing(g, c, u, w, r, bw * 0.3, 72, s.time(), 0, 0.95F * k, 0.7F);
        } else {
            DivineForms.arc(g, c, u, w, r, bw * 1.6, 0, Math.PI * 2, 72,
                    accent.mix(theme, 0.4F).alpha(0.55F * k));
            DivineForms.arc(g, c, u, w, r, bw * 0.3, 0, Math.PI * 2, 72, WHITE.alpha(0.95F * k));
        }
        DivineForms.arc(g, c, u, w, r * 0.8, bw * 0.22, 0, Math.PI * 2, 64,
                accent.mix(WHITE, 0.3F).alpha(0.7F * k));
        // Beads along the band + rays; counts scale with the tier.
        int beads = s.stage() == AscensionStage.TRUE_DEITY ? 24
                : s.stage() == AscensionStage.CREATIVITY ? 18 : 12;
        for (int i = 0; i < beads; i++) {
            double a = -s.time() * 0.02 + i * Math.PI * 2 / beads;
            var p = c.add(u.scale(Math.cos(a) * r * 1.1)).add(w.scale(Math.sin(a) * r * 1.1));
            g.flare(p, bw * 0.9 + 0.06, accent.mix(WHITE, 0.5F).alpha(0.8F * k));
        }
        int rays = s.stage() == AscensionStage.TRUE_DEITY ? 24 : 16;
        for (int i = 0; i < rays; i++) {
            double a = s.time() * 0.01 + i * Math.PI * 2 / rays;
            var dir = u.scale(Math.cos(a)).add(w.scale(Math.sin(a)));
            var from = c.add(dir.scale(r));
            double len = r * (i % 2 == 0 ? 0.45 : 0.25);
            g.streak(from, from.add(dir.scale(len)).add(0, len * 0.3, 0), bw * 0.6, 0,
                    WHITE.alpha(0.6F * k), theme.alpha(0F));
        }
        // A column of light rising from the crown.
        g.streak(c, c.add(0, 6.0 + 10.0 * (1.0 - ease), 0), r * 0.5, 0,
                theme.alpha(0.18F * k), theme.alpha(0F));
        // ease passes 0.97 once down is above about 0.83, so the impact flare lights slightly
        // before the fall fully ends.
        if (down >= 1f || ease > 0.97) {
            g.flare(center, 1.4, WHITE.alpha(0.7F * k)); // impact on the head
        }
    }

    // ===================================================================
    // Shared materia
    // ===================================================================

    /** A braided double helix narrowing as it climbs. Two strands, each with its own pulse of
     *  light. */
    static void helix(DivineFxGeo g, Vec3 base, double height, double radius, float time,
                      DivineFxGeo.Rgba tint, float alpha) {
        // Invisible or near-flat helices are skipped.
        if (alpha <= 0f || height <= 0.1) {
            return;
        }
        // With 40 segments, each strand has 41 points, so the three arrays and the count passed to
        // ribbon are all n + 1.
        int n = 40;
        for (int strand = 0; strand < 2; strand++) {
            var pts = new Vec3[n + 1];
            var widths = new double[n + 1];
            var colors = new DivineFxGeo.Rgba[n + 1];
            for (int i = 0; i <= n; i++) {
                double phi = (double) i / n;
                // phi * 4pi makes two full turns over the height. The pi offset puts the second
                // strand opposite the first.
                double a = strand * Math.PI + phi * Math.PI * 4 - time * 0.25;
                double r = radius * (1.0 - 0.45 * phi); // narrows toward the top
                pts[i] = base.add(Math.cos(a) * r, phi * height, Math.sin(a) * r);
                widths[i] = 0.07 * (1.0 - 0.6 * phi);
                double pulse = 0.5 + 0.5 * Math.sin(phi * 18.0 - time * 0.6);
                colors[i] = tint.mix(WHITE, (float) pulse * 0.5F)
                        .alpha((float) (alpha * (0.35 + 0.5 * pulse) * Math.sin(Math.PI * phi)));
            }
            g.ribbon(pts, widths, colors, n + 1);
        }
    }

    /** A flat horizontal rune circle with a tier-shaped star polygon inside. */
    static void runeCircle(DivineFxGeo g, Vec3 c, double r, AscensionStage stage, double spin,
                           DivineFxGeo.Rgba theme, float alpha, long seed) {
        // Circles that are almost transparent or almost zero in radius are skipped entirely.
        if (alpha <= 0.004F || r <= 0.02) {
            return;
        }
        var bright = theme.mix(WHITE, 0.5F);
        // u and w are an orthonormal horizontal basis turned by spin. All ring and star geometry
        // is laid out in it.
        var u = new Vec3(Math.cos(spin), 0, Math.sin(spin));
        var w = new Vec3(-Math.sin(spin), 0, Math.cos(spin));
        // Ring bands.
        DivineForms.arc(g, c, u, w, r, 0.05 * r + 0.02, 0, Math.PI * 2, 64,
                bright.alpha(0.85F * alpha));
        DivineForms.arc(g, c, u, w, r * 0.78, 0.02, 0, Math.PI * 2, 56, theme.alpha(0.7F * alpha));
        DivineForms.arc(g, c, u, w, r * 1.1, 0.012, 0, Math.PI * 2, 64, theme.alpha(0.45F * alpha));
        // A faint core glow filling the circle.
        g.disc(c, AscensionSpectacle.UP, r * 1.05, theme.alpha(0.07F * alpha),
                theme.alpha(0F), 40);
        // Star polygon inside: vertices on the inner circle, connected by the tier's step.
        int[] star = AscensionSpectacle.star(stage);
        int pts = star[0];
        int step = star[1];
        var v = new Vec3[pts];
        for (int i = 0; i < pts; i++) {
            double a = i * Math.PI * 2 / pts;
            v[i] = c.add(u.scale(Math.cos(a) * r * 0.78)).add(w.scale(Math.sin(a) * r * 0.78));
        }
        for (int i = 0; i < pts; i++) {
            // Vertex i joins vertex i + step modulo pts. The pair {7, 3} gives one seven-point
            // star and {8, 3} an eight-point star. For {6, 2} the loop closes as two separate
            // triangles, and each edge is still drawn exactly once.
            AscensionSpectacle.flatLine(g, v[i], v[(i + step) % pts], 0.018 + 0.012 * r,
                    bright.alpha(0.75F * alpha));
        }
        // Tiny rhombus glyphs around the ring, every fourth one larger and white, each
        // flickering on its own phase.
        int glyphs = 4 * pts;
        for (int i = 0; i < glyphs; i++) {
            // There are four glyphs per star vertex. The half-spacing offset keeps each glyph
            // between the vertex angles rather than on them.
            double a = i * Math.PI * 2 / glyphs + Math.PI / glyphs;
            var gc = c.add(u.scale(Math.cos(a) * r * 0.89)).add(w.scale(Math.sin(a) * r * 0.89));
            var radial = u.scale(Math.cos(a)).add(w.scale(Math.sin(a)));
            var tang = new Vec3(-radial.z, 0, radial.x);
            double gs = r * (i % 4 == 0 ? 0.045 : 0.028);
            float flick = 0.7F + 0.3F * (float) Math.sin(seed * 0.7 + i * 1.9 + spin * 9);
            var c2 = (i % 4 == 0 ? WHITE : theme).alpha(0.85F * alpha * flick);
            g.quad(gc.add(radial.scale(gs * 1.8)), gc.add(tang.scale(gs)),
                    gc.subtract(radial.scale(gs * 1.8)), gc.subtract(tang.scale(gs)),
                    c2, c2.alpha(c2.a() * 0.4F), c2, c2.alpha(c2.a() * 0.4F));
        }
    }

    /** A flat glowing line lying in the horizontal plane (two edge-faded quads). */
    static void flatLine(DivineFxGeo g, Vec3 a, Vec3 b, double width, DivineFxGeo.Rgba c) {
        var dir = b.subtract(a);
        if (dir.lengthSqr() < 1.0E-8) {
            return;
        }
        // The side vector is dir x UP, so the segment is expected to lie in the horizontal plane.
        var side = dir.cross(AscensionSpectacle.UP).normalize().scale(width);
        var clear = c.alpha(0F);
        // Each quad is opaque along the line and clear at its outer edge, so the line fades out
        // sideways on both sides.
        g.quad(a.add(side), a, b, b.add(side), clear, c, c, clear);
        g.quad(a, a.subtract(side), b.subtract(side), b, c, clear, clear, c);
    }

    /** Motes of essence spiralling in toward the chest while the soul is offered. */
    private static void essence(DivineFxGeo g, Scene s, float o) {
        var bright = s.theme().mix(WHITE, 0.5F);
        for (int i = 0; i < 30; i++) {
            // Periods run from 46 to 58 ticks, and each mote takes a new random layout every
            // cycle, seeded by its generation.
            float period = 46F + (i * 7) % 13F;
            float cycle = (s.time() + i * 5.3F) / period;
            long gen = (long) Math.floor(cycle);
            float u = cycle - gen;
            var rng = RandomSource.create(s.seed() * 7919L + i * 104729L + gen * 1299709L);
            double ang = rng.nextDouble() * Math.PI * 2 + u * Math.PI * 1.6;
            // The radius shrinks from 3.8 at u = 0 to 0.2 at u = 1, so each mote spirals into the
            // chest over one cycle.
            double r = 3.6 * (1.0 - u) + 0.2; // spirals toward the heart
            // The vertical offset lies in [-1.2, 1.8) before scaling, so it is biased upward. It
            // collapses to zero as the mote arrives.
            double yOff = (rng.nextDouble() - 0.4) * 3.0 * (1.0 - u);
            var at = s.chest().add(Math.cos(ang) * r, yOff, Math.sin(ang) * r);
            float k = o * (float) Math.sin(Math.PI * u);
            if (s.stage() == AscensionStage.CREATIVITY) {
                var c = DivineForms.prism(i * 0.13F + s.time() * 0.004F, 0.45F);
                DivineForms.cube(g, at, new Vec3(1, 0, 0), AscensionSpectacle.UP, new Vec3(0, 0, 1), 0.07,
                        s.time() * 0.07 + i, s.time() * 0.05 + i, c, k);
            } else {
                g.star(at, 0.12, 0.012, s.time() * 0.05 + i, WHITE.alpha(0.85F * k));
                g.flare(at, 0.1, bright.alpha(0.5F * k));
            }
        }
    }

    /** The <em>gloire</em>: a circular sheet of long light rays radiating from the figure in the
     *  view plane, turning slowly — gold staves for the Deity, prismatic rays for the Creative,
     *  alternating accent spokes for the True Deity. */
    static void gloire(DivineFxGeo g, AscensionStage stage, Vec3 c, float time, float a,
                              DivineFxGeo.Rgba theme) {
        int rays = stage == AscensionStage.TRUE_DEITY ? 32
                : stage == AscensionStage.CREATIVITY ? 28 : 24;
        var accent = accent(stage);
        for (int i = 0; i < rays; i++) {
            double ang = time * 0.008 + i * Math.PI * 2 / rays;
            // g.left and g.up span the view plane, so the gloire always faces the camera.
            var dir = g.left.scale(Math.cos(ang)).add(g.up.scale(Math.sin(ang)));
            // Even rays are long (5.6) and odd rays short (3.4), both scaled by a with a 10
            // percent shimmer.
            double len = (i % 2 == 0 ? 5.6 : 3.4) * a * (0.9 + 0.1 * Math.sin(time * 0.2 + i));
            var c2 = switch (stage) {
                case CREATIVITY -> DivineForms.prism(i / (float) rays + time * 0.003F, 0.4F);
                case TRUE_DEITY -> i % 2 == 0 ? accent : theme.mix(WHITE, 0.2F);
                default -> theme.mix(WHITE, 0.3F);
            };
            var from = c.add(dir.scale(0.6));
            // Tapered to a point and fading out at the tip.
            g.streak(from, c.add(dir.scale(0.6 + len)), 0.13 * a, 0, c2.alpha(0.5F * a),
                    c2.alpha(0F));
        }
    }

    /** Additive rays racing from the rim into the hard white center. */
    private static void implosion(DivineFxGeo g, Vec3 c, float r, float time, DivineFxGeo.Rgba theme,
                                  long seed) {
        // The seed is fixed per call, so the 36 ray directions are the same every frame; only
        // their phase moves with r.
        var rng = RandomSource.create(seed * 31 + 7);
        for (int i = 0; i < 36; i++) {
            var dir = new Vec3(rng.nextDouble() - 0.5, rng.nextDouble() - 0.5, rng.nextDouble() - 0.5);
            // Near-zero vectors are dropped because normalizing them would give an unstable
            // direction.
            if (dir.lengthSqr() < 1.0E-4) {
                continue;
            }
            dir = dir.normalize();
            // As r goes from 0 to 1 each ray sweeps inward 2.5 times. Its length shrinks from 7 to
            // 0, and the inner end stops 0.25 from the center.
            double phase = (r * 2.5 + rng.nextDouble()) % 1.0;
            double len = 7.0 * (1.0 - phase);
            g.streak(c.add(dir.scale(len)), c.add(dir.scale(Math.max(0.25, len - 2.2))),
                    0.0, 0.09, theme.alpha(0F), WHITE.alpha(0.8F * r * (float) Math.sin(Math.PI * phase)));
        }
        g.flare(c, 0.6 + 3.4 * r * r, WHITE.alpha(0.35F + 0.65F * r));
        g.star(c, 1.0 + 7.0 * r, 0.07, time * 0.06, WHITE.alpha(r));
    }

    // ===================================================================
    // The invitation
    // ===================================================================

    /** The call to ascend: a breathing rune circle, a light path and a faint halo at the hold
     *  point. */
    static void invitation(DivineFxGeo g, AscensionStage stage, Vec3 heart, Vec3 hold,
                                  float time, float a) {
        var theme = AscensionSpectacle.theme(stage);
        // breathe swings between 0.4 and 1.0.
        float breathe = 0.7F + 0.3F * Mth.sin(time * 0.06F);
        // The rune circle turning at the hold point.
        AscensionSpectacle.runeCircle(g, hold, 1.0, stage, time * 0.006, theme, 0.35F * a * breathe, 0);
        // A light path from the heart to the hold point.
        g.streak(heart, hold, 0.05, 0.05, theme.alpha(0.25F * a * breathe), theme.alpha(0.12F * a * breathe));
        // Faint halo anticipation over the head.
        var head = hold.add(0, 2.15, 0);
        DivineForms.arc(g, head, new Vec3(1, 0, 0), new Vec3(0, 0, 1), 0.3, 0.05, 0, Math.PI * 2, 40,
                theme.mix(WHITE, 0.4F).alpha(0.4F * a * breathe));
        g.flare(hold.add(0, 1, 0), 0.9, theme.alpha(0.08F * a * breathe));
    }

    // ===================================================================
    // Coronation burst
    // ===================================================================

    static void burst(DivineFxGeo g, AscensionStage stage, Vec3 chest, double since, float time, long seed) {
        // since is in ticks. Outside [0, 100) the burst draws nothing.
        double t = since / AscensionSpectacle.BURST_TICKS;
        if (t < 0 || t >= 1) {
            return;
        }
        float fade = (float) (1.0 - t);
        var theme = AscensionSpectacle.theme(stage);
        var bright = theme.mix(WHITE, 0.5F);
        // A hard flash at the chest.
        g.flare(chest, 1.0 + 11.0 * fade * fade * fade, WHITE.alpha(fade * fade * fade));
        g.star(chest, 3.0 + 18.0 * fade, 0.2, time * 0.04, WHITE.alpha(fade * fade));
        // The power envelope detonating outward, fading with it.
        double shell = Mth.clamp(since / 26.0, 0, 1);
        if (shell < 1) {
            double g2 = 1.0 - Math.pow(1.0 - shell, 3);
            g.fieldSphere(chest, 0.8 + 15.0 * g2, theme.alpha(0F),
                    bright.alpha(0.7F * (float) (1.0 - shell)), 12, 28, time * 0.02);
        }
        // Three staggered horizontal shock rings around the chest.
        for (int k = 0; k < 3; k++) {
            // The three rings start at ticks 0, 6 and 12 and each lasts 44 ticks. They sit 0.6
            // below, at and above the chest, with final radii 22.6, 18.6 and 14.6.
            double tk = (since - k * 6.0) / 44.0;
            if (tk <= 0 || tk >= 1) {
                continue;
            }
            double g2 = 1.0 - Math.pow(1.0 - tk, 3);
            float a = (float) Math.pow(1.0 - tk, 1.3);
            g.softRing(chest.add(0, (k - 1) * 0.6, 0), AscensionSpectacle.UP,
                    0.6 + (22.0 - 4.0 * k) * g2, 0.5 * (1.0 - tk) + 0.06,
                    bright.alpha(0.8F * a), 96);
        }
        // A vertical billboard ring.
        double rt = Mth.clamp(since / 34.0, 0, 1);
        if (rt < 1) {
            g.billboardRing(chest, 0.5 + 9.0 * (1.0 - Math.pow(1.0 - rt, 3)),
                    0.35 * (1.0 - rt) + 0.05, WHITE.alpha(0.6F * (float) (1.0 - rt)), 72);
        }
        // The tier's rune circle blooming on the ground, dissolving as it opens.
        double st = Mth.clamp(since / 50.0, 0, 1);
        if (st < 1) {
            double g2 = 1.0 - Math.pow(1.0 - st, 2.5);
            var ground = new Vec3(chest.x, 0.06, chest.z);
            AscensionSpectacle.runeCircle(g, ground, 1.5 + 22.0 * g2, stage,
                    time * 0.004, AscensionSpectacle.theme(stage),
                    (float) Math.pow(1.0 - st, 1.2), seed);
        }
        // Falling feathers: tumbling prisms for the Creative, quills for the other tiers.
        AscensionSpectacle.fallingFeathers(g, stage, chest, since, time, seed);
    }

    /** A deterministic shower of 40 feathers thrown out from the chest, then falling. */
    private static void fallingFeathers(DivineFxGeo g, AscensionStage stage, Vec3 chest, double since,
                                        float time, long seed) {
        // Every random draw for a feather happens before the lifetime test, so each feather always
        // takes the same six values from this fixed-seed stream whether or not it is alive. Moving
        // the continue above any draw would shift the stream and reshuffle every later feather
        // between frames.
        var rng = RandomSource.create(seed * 104729 + 3);
        var theme = AscensionSpectacle.theme(stage);
        var accent = AscensionSpectacle.accent(stage);
        for (int i = 0; i < 40; i++) {
            double born = rng.nextDouble() * 10.0;
            double life = 60.0 + rng.nextDouble() * 30.0;
            double ang = rng.nextDouble() * Math.PI * 2;
            double r0 = 1.5 + rng.nextDouble() * 6.0;
            double y0 = 1.0 + rng.nextDouble() * 4.0;
            double spin = rng.nextDouble() * Math.PI * 2;
            double u = (since - born) / life;
            if (u <= 0 || u >= 1) {
                continue;
            }
            // A feather is thrown outward and upward during the first third of its life. The -6u^2
            // term then pulls it down, 6 blocks by the end of its life.
            double fall = 1.0 - Math.pow(1.0 - Math.min(1.0, u * 3), 2);
            double drift = Math.sin(time * 0.12 + i) * 0.5 * u;
            var pos = chest.add(Math.cos(ang) * (r0 * fall + drift), y0 * fall - 6.0 * u * u,
                    Math.sin(ang) * (r0 * fall + drift));
            // A feather fades in over the first twelfth of its life and out over the last 40
            // percent.
            float k = (float) Math.min(1.0, (1.0 - u) * 2.5) * (float) Math.min(1.0, u * 12);
            switch (stage) {
                case CREATIVITY -> DivineForms.cube(g, pos, new Vec3(1, 0, 0), AscensionSpectacle.UP,
                        new Vec3(0, 0, 1), 0.08, time * 0.08 + i, spin + time * 0.05,
                        DivineForms.prism(i * 0.11F, 0.45F), k);
                default -> {
                    // A tapered quill, tumbling as it falls.
                    double lean = spin + Math.sin(time * 0.15 + i) * 0.7;
                    var axis = new Vec3(Math.cos(lean) * 0.25, 0.35, Math.sin(lean) * 0.25);
                    var c = (i % 3 == 0 ? accent : theme).mix(WHITE, 0.4F);
                    g.streak(pos.subtract(axis), pos.add(axis), 0.02, 0.09,
                            c.alpha(0.8F * k), c.alpha(0.2F * k));
                    if (stage == AscensionStage.TRUE_DEITY && i % 2 == 0) {
                        g.star(pos, 0.18, 0.015, time * 0.05 + i, WHITE.alpha(0.8F * k));
                    }
                }
            }
        }
    }

    // ===================================================================
    // Sky moment above the altitude marker
    // ===================================================================

    /** The beam while the power rises: rings above the marker, and a column growing from high
     *  above down toward the chest as {@code convergence} climbs. */
    static void skyDuringRitual(DivineFxGeo g, AscensionStage stage, Vec3 origin, Vec3 chest, float t, float time) {
        float c = AltarPhases.convergence(t);
        if (c <= 0f) {
            return;
        }
        var theme = AscensionSpectacle.theme(stage);
        var bright = theme.mix(WHITE, 0.5F);
        float revealI = AltarPhases.revelation(t);
        // The column top sits 120 blocks above the origin and the emitting rings sit 10 blocks
        // below the sign.
        var top = origin.add(0.5, AscensionSpectacle.SIGN_HEIGHT + 66.0, 0.5);
        // Rings high above the altar.
        var emit = origin.add(0.5, AscensionSpectacle.SIGN_HEIGHT - 10.0, 0.5);
        g.softRing(emit, AscensionSpectacle.UP, 1.0 + 9.0 * c, 1.2 + 1.0 * c, bright.alpha(0.5F * c), 72);
        g.disc(emit, AscensionSpectacle.UP, 1.0 + 8.0 * c, WHITE.alpha(0.25F * c), theme.alpha(0F), 48);
        // The column itself: grows from the top toward the chest.
        var col = top.add(chest.subtract(top).scale(AltarPhases.smooth(0f, 1f, c)));
        double cr = 0.4 + 1.4 * c + 0.8 * revealI;
        float a = 1f - 0.4F * revealI; // dims as the revelation proceeds
        g.streak(col, top, cr, cr * 1.4, bright.alpha(0.55F * a), theme.alpha(0.08F * a));
        g.streak(col, top, cr * 0.22, cr * 0.3, WHITE.alpha(0.9F * a), WHITE.alpha(0.15F * a));
        // Rings sliding along the column.
        for (int i = 0; i < 6; i++) {
            double u = (time * 0.015 + i / 6.0) % 1.0;
            var at = top.add(col.subtract(top).scale(u));
            if (at.y < col.y) {
                continue; // below the column's reach
            }
            g.softRing(at, AscensionSpectacle.UP, cr * 1.3, 0.2, bright.alpha(0.5F * c * (float) Math.sin(Math.PI * u)), 40);
        }
    }

    // ===================================================================
    // The apotheosis sequence (continuous in world-time since elevation)
    // ===================================================================

    static void apotheosis(DivineFxGeo g, AscensionStage stage, Vec3 origin, Vec3 chest,
                                  double since, float time, long seed) {
        // since is in ticks. Outside [0, 220) nothing is drawn.
        double s = since / AscensionSpectacle.APOTHEOSIS_TICKS;
        if (s < 0 || s >= 1) {
            return;
        }
        var theme = AscensionSpectacle.theme(stage);
        var bright = theme.mix(WHITE, 0.5F);
        float fade = (float) (1.0 - s);

        // The column of light: erupts in the first ticks, then slowly fades.
        float erupt = (float) Math.min(1.0, since / 4.0);
        double width = 0.3 + 3.2 * erupt * Math.pow(fade, 1.6);
        Vec3 base = origin.add(0.5, 0.0, 0.5);
        Vec3 top = origin.add(0.5, AscensionSpectacle.PILLAR_HEIGHT, 0.5);
        g.streak(base, top, width, width * 2.2, bright.alpha(0.6F * fade), theme.alpha(0.15F * fade));
        g.streak(base, top, width * 0.25, width * 0.4, WHITE.alpha(0.95F * fade), WHITE.alpha(0.25F * fade));

        // The helix climbing the column from the chest.
        if (s < 0.6) {
            // The helix fades out over the first 60 percent of the sequence, which is 132 ticks.
            float climb = (float) (1.0 - s / 0.6);
            AscensionSpectacle.helix(g, chest, 70.0, width * 1.6 + 0.6, time * 0.6F, bright, 0.8F * climb);
        }

        // Ground shockwave racing out from the base.
        double sw = Math.min(1.0, since / 60.0);
        if (sw < 1) {
            double g2 = 1.0 - Math.pow(1.0 - sw, 2.5);
            g.softRing(origin.add(0.5, 0.15, 0.5), AscensionSpectacle.UP, 2.0 + 64.0 * g2,
                    1.6 * (1.0 - sw) + 0.2, bright.alpha(0.55F * (float) (1.0 - sw)), 128);
        }

        // The sky moment per tier (Deity: star halo; Creative: the armillary; True Deity: the
        // eye).
        var sign = origin.add(0.5, AscensionSpectacle.SIGN_HEIGHT, 0.5);
        switch (stage) {
            case CREATIVITY -> AscensionSpectacle.skyArmillary(g, sign, since, time, fade);
            case TRUE_DEITY -> AscensionSpectacle.skyEye(g, sign, since, time, fade);
            default -> AscensionSpectacle.skyHalo(g, sign, since, time, fade);
        }
        AscensionSpectacle.starRain(g, stage, origin, since, time, seed);
    }

    /** Deity: a great star-lit halo opening around the altitude marker. */
    private static void skyHalo(DivineFxGeo g, Vec3 c, double since, float time, float fade) {
        var gold = AscensionSpectacle.theme(AscensionStage.DEITY);
        // The halo opens with a cubic ease-out over 40 ticks and fades in over the first 8.
        double open = 1.0 - Math.pow(1.0 - Math.min(1.0, since / 40.0), 3);
        double r = 6.0 + 16.0 * open;
        float a = fade * (float) Math.min(1.0, since / 8.0);
        var u = new Vec3(1, 0, 0);
        var w = new Vec3(0, 0, 1);
        DivineForms.arc(g, c, u, w, r, 2.2, 0, Math.PI * 2, 96, gold.alpha(0.45F * a));
        DivineForms.arc(g, c, u, w, r, 0.45, 0, Math.PI * 2, 96, gold.mix(WHITE, 0.5F).alpha(0.95F * a));
        for (int i = 0; i < 36; i++) {
            double ang = time * 0.004 + i * Math.PI * 2 / 36;
            var dir = u.scale(Math.cos(ang)).add(w.scale(Math.sin(ang)));
            double len = (i % 2 == 0 ? 9.0 : 5.0) * open;
            var from = c.add(dir.scale(r + 1.2));
            g.streak(from, from.add(dir.scale(len)), 0.6, 0, gold.mix(WHITE, 0.3F).alpha(0.6F * a), gold.alpha(0F));
        }
        // Twelve great stars on the ring.
        for (int i = 0; i < 12; i++) {
            double ang = -time * 0.01 + i * Math.PI / 6;
            var p = c.add(u.scale(Math.cos(ang) * r)).add(w.scale(Math.sin(ang) * r));
            g.star(p, 2.4, 0.2, time * 0.03 + i, WHITE.alpha(0.9F * a));
        }
        g.flare(c, r * 1.3, gold.alpha(0.12F * a));
    }

    /** Creative: an armillary sphere of prismatic rings turning in the sky. */
    private static void skyArmillary(DivineFxGeo g, Vec3 c, double since, float time, float fade) {
        double open = 1.0 - Math.pow(1.0 - Math.min(1.0, since / 40.0), 3);
        float a = fade * (float) Math.min(1.0, since / 8.0);
        double[] radii = {18.0, 15.0, 12.0};
        double[] tilts = {Math.toRadians(10), Math.toRadians(64), Math.toRadians(-58)};
        double[] spins = {0.012, -0.017, 0.022};
        for (int b = 0; b < 3; b++) {
            double yaw = time * spins[b] + b * 2.1;
            var axisA = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
            var n = DivineForms.rotate(AscensionSpectacle.UP, axisA, tilts[b]);
            var basis = DivineFxGeo.basis(n);
            double r = radii[b] * (0.3 + 0.7 * open);
            DivineForms.prismaticRing(g, c, basis[0], basis[1], r, 1.6, 80, time, b, 0.45F * a, 0.2F);
            DivineForms.prismaticRing(g, c, basis[0], basis[1], r, 0.35, 80, time, b, 0.95F * a, 0.7F);
        }
        g.flare(c, 6.0, WHITE.alpha(0.5F * a));
        g.star(c, 9.0, 0.4, time * 0.02, WHITE.alpha(0.9F * a));
    }

    /** True Deity: a great eye opening in the sky, framed by a gold ring and a ring of stars. */
    private static void skyEye(DivineFxGeo g, Vec3 c, double since, float time, float fade) {
        var cosmic = AscensionSpectacle.theme(AscensionStage.TRUE_DEITY);
        var gold = AscensionSpectacle.accent(AscensionStage.TRUE_DEITY);
        float a = fade * (float) Math.min(1.0, since / 10.0);
        // Opens between ticks 12 and 50, closes again between ticks 150 and 195.
        float open = AltarPhases.smooth(12F, 50F, (float) since)
                * (1f - AltarPhases.smooth(150F, 195F, (float) since));
        var u = g.left; // horizontal
        // u and w come from the camera's left and up, so the eye lies in the view plane. w is
        // flipped relative to g.up.
        var w = g.up.scale(-1); // vertical, flipped
        double r = 22.0;
        // A faint disc facing the viewer (the sky parting).
        g.disc(c, u.cross(w), r, cosmic.alpha(0.22F * a), cosmic.alpha(0F), 64);
        // The gold frame: a broad ring and a bright thin one.
        DivineForms.arc(g, c, u, w, r, 1.8, 0, Math.PI * 2, 96, gold.alpha(0.5F * a));
        DivineForms.arc(g, c, u, w, r, 0.4, 0, Math.PI * 2, 96, gold.mix(WHITE, 0.4F).alpha(0.95F * a));
        // A slow ring of twinkling stars inside the frame.
        for (int i = 0; i < 24; i++) {
            double ang = -time * 0.006 + i * Math.PI / 12;
            var p = c.add(u.scale(Math.cos(ang) * r * 0.82)).add(w.scale(Math.sin(ang) * r * 0.82));
            g.star(p, 1.8, 0.15, time * 0.03 + i, WHITE.alpha(0.85F * a * (0.6F + 0.4F * Mth.sin(time * 0.2F + i))));
        }
        // The eye itself.
        DivineForms.eye(g, c, u, w, 14.0, open, a, false);
    }

    /** Stars raining from above over the whole arena. */
    private static void starRain(DivineFxGeo g, AscensionStage stage, Vec3 origin, double since,
                                 float time, long seed) {
        // As with the feathers, all seven draws per star come before the lifetime test, which
        // keeps star i on the same path every frame. Births fall between ticks 6 and 166 and lives
        // last 18 to 34 ticks, so every star is gone by tick 200, within the 220-tick sequence.
        var rng = RandomSource.create(seed * 15485863L + 11);
        var theme = AscensionSpectacle.theme(stage);
        var accent = AscensionSpectacle.accent(stage);
        for (int i = 0; i < 80; i++) {
            double born = 6.0 + rng.nextDouble() * 160.0;
            double life = 18.0 + rng.nextDouble() * 16.0;
            double ang = rng.nextDouble() * Math.PI * 2;
            double r0 = 3.0 + rng.nextDouble() * 40.0;
            double y0 = 34.0 + rng.nextDouble() * 26.0;
            double dy = 28.0 + rng.nextDouble() * 18.0;
            double lean = (rng.nextDouble() - 0.5) * 6.0;
            double u = (since - born) / life;
            if (u <= 0 || u >= 1) {
                continue;
            }
            var from = origin.add(0.5 + Math.cos(ang) * r0, y0, 0.5 + Math.sin(ang) * r0);
            var dir = new Vec3(lean, -dy, lean * 0.5);
            var head = from.add(dir.scale(u));
            // The tail trails the head by 0.22 of the path and is clamped at the starting point.
            var tail = from.add(dir.scale(Math.max(0.0, u - 0.22)));
            float a = (float) Math.sin(Math.PI * u);
            var c = stage == AscensionStage.CREATIVITY
                    ? DivineForms.prism(i * 0.07F, 0.35F)
                    : (i % 4 == 0 ? accent : theme).mix(WHITE, 0.35F);
            g.streak(head, tail, 0.25, 0, c.alpha(0.8F * a), c.alpha(0F));
            g.streak(head, tail, 0.07, 0, WHITE.alpha(0.95F * a), WHITE.alpha(0F));
            g.flare(head, 0.6, c.alpha(0.6F * a));
        }
    }

}
