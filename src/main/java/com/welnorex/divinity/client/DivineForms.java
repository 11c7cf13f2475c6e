package com.welnorex.divinity.client;

import com.welnorex.divinity.ascension.AscensionStage;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the ascended forms, Deity, Creativity and True Deity, with the light,
 * ink and solid pens.
 */
final class DivineForms {

    private DivineForms() {
    }

    /** The pens the forms draw with: light for glows, ink for dark outlines, solid for lit geometry. */
    record Pens(DivineFxGeo light, DivineFxGeo ink, DivineFxGeo solid, DivineFxGeo cosmos) {
        Pens(DivineFxGeo light, DivineFxGeo ink, DivineFxGeo solid) {
            this(light, ink, solid, null);
        }
        boolean lightOnly() {
            // True only when every pen but light is null.
            return ink == null && solid == null && cosmos == null;
        }
    }

    /** The avatar anatomy: four frames plus the slim-arm flag. */
    record Body(BodyFrame head, BodyFrame body, BodyFrame rightArm, BodyFrame leftArm, boolean slim) {
        Vec3 center() { return body.at(0, 6, 0); }
        Vec3 headCenter() { return head.at(0, -4, 0); }
        /**
         * Slim arms move the hand point half as far sideways.
         */
        Vec3 rightHand() { return rightArm.at(slim ? -0.5 : -1.0, 10.0, 0.0); }
        Vec3 leftHand() { return leftArm.at(slim ? 0.5 : 1.0, 10.0, 0.0); }
    }

    /**
     * Everything a form needs to animate, packed into one record.
     */
    record Look(float time, float strength, float build, float spread, float vigor,
            float flap, float bank, float tuck, float lean, boolean twilight, float epiphany, int seed,
            float beat, float awakened, float room, boolean cloaked) {
        /**
         * Leaves the form uncloaked.
         */
        Look(float time, float strength, float build, float spread, float vigor, float flap,
                float bank, float tuck, float lean, boolean twilight, float epiphany, int seed,
                float beat, float awakened, float room) {
            this(time, strength, build, spread, vigor, flap, bank, tuck, lean, twilight,
                    epiphany, seed, beat, awakened, room, false);
        }
        Look(float time, float strength, float build, float spread, float vigor, float flap,
                float bank, float tuck, float lean, boolean twilight, float epiphany, int seed) {
            // beat follows time, nothing awakened, full room
            this(time, strength, build, spread, vigor, flap, bank, tuck, lean, twilight,
                    epiphany, seed, time * 0.21f, 0f, 1f, false);
        }
    }

    static void draw(Pens p, Body b, AscensionStage stage, Look s) {
        switch (stage) {
            case DEITY -> deity(p, b, s);
            case CREATIVITY -> creativity(p, b, s);
            case TRUE_DEITY -> trueDeity(p, b, s);
            // Any other stage draws nothing.
            default -> {}
        }
    }

    // --- shared palette ------------------------------------------------------

    static final DivineFxGeo.Rgba WHITE = new DivineFxGeo.Rgba(1f, 1f, 1f, 1f);
    static final DivineFxGeo.Rgba GOLD = DivineFxGeo.Rgba.rgb(0xFFC94A, 1f);
    static final DivineFxGeo.Rgba GOLD_PALE = DivineFxGeo.Rgba.rgb(0xFFF1C4, 1f);
    static final DivineFxGeo.Rgba PEARL = DivineFxGeo.Rgba.rgb(0xEAF6FF, 1f);
    static final DivineFxGeo.Rgba COSMIC = DivineFxGeo.Rgba.rgb(0x3B5BFF, 1f);
    static final DivineFxGeo.Rgba NIGHT = DivineFxGeo.Rgba.rgb(0x2B2BA8, 1f);
    static final DivineFxGeo.Rgba VIOLET = DivineFxGeo.Rgba.rgb(0x7A4DFF, 1f);
    static final DivineFxGeo.Rgba STARLIGHT = DivineFxGeo.Rgba.rgb(0xDCE6FF, 1f);
    static final DivineFxGeo.Rgba TD_GOLD = DivineFxGeo.Rgba.rgb(0xFFD36B, 1f);
    static final DivineFxGeo.Rgba ASH = DivineFxGeo.Rgba.rgb(0x6A5A8E, 1f);
    // Ink palette: darker versions of the ascension colours.
    static final DivineFxGeo.Rgba INK_NIGHT = DivineFxGeo.Rgba.rgb(0x10123A, 1f);
    static final DivineFxGeo.Rgba INK_GOLD = DivineFxGeo.Rgba.rgb(0xE8A92E, 1f);
    // the three tones of the solid golden torus (lit / body / shade)
    static final DivineFxGeo.Rgba GOLD_LIT = DivineFxGeo.Rgba.rgb(0xFFF3C0, 1f);
    static final DivineFxGeo.Rgba GOLD_BODY = DivineFxGeo.Rgba.rgb(0xF2B73A, 1f);
    static final DivineFxGeo.Rgba GOLD_SHADE = DivineFxGeo.Rgba.rgb(0xA8620F, 1f);

    // --- Deity ---------------------------------------------------------------
    // Build: motes rise, eyes awaken, the golden halo gathers, wings rise.

    static void deity(Pens p, Body b, Look s) {
        DivineFxGeo g = p.light();
        float f = s.strength();
        float mLate = piece(s.build(), 0.0f, 0.35f);
        float mHaloUp = piece(s.build(), 0.25f, 0.65f);
        float mWings = piece(s.build(), 0.45f, 0.95f);

        risingMotes(g, b, s, 6, GOLD_PALE, GOLD, 0.80f * f * mLate);
        eyes(g, b.head(), GOLD_PALE, GOLD, 0.75f * f * mHaloUp, false);
        handGlow(g, b, GOLD, 0.10f * f * mLate);
        // A cloaked form skips its halo and wings but keeps its motes, eyes and epiphany ring.
        if (!s.cloaked()) {
            goldenHalo(p, b.head(), s, f * mHaloUp, mHaloUp);
            DivineWings.draw(p, b.body(), AscensionStage.DEITY, s, mWings);
        }
        epiphanyRing(g, b, s, GOLD);
    }

    // --- Creativity ----------------------------------------------------------
    // Build: motes and shards, eyes, the prismatic nimbus, wings.

    static void creativity(Pens p, Body b, Look s) {
        DivineFxGeo g = p.light();
        float f = s.strength();
        float mNimbus = piece(s.build(), 0.0f, 0.35f);
        float mCrown = piece(s.build(), 0.25f, 0.65f);
        float mWings = piece(s.build(), 0.45f, 0.95f);

        risingMotes(g, b, s, 4, WHITE, PEARL, 0.60f * f * mNimbus);
        shards(g, b, s, 4, f * mNimbus, mNimbus);
        eyes(g, b.head(), WHITE, PEARL, 0.80f * f * mCrown, false);
        handGlow(g, b, PEARL, 0.16f * f * mNimbus);
        if (!s.cloaked()) {
            lightNimbus(p, b, s, f * mCrown, mCrown, mWings);
            DivineWings.draw(p, b.body(), AscensionStage.CREATIVITY, s, mWings);
        }
        epiphanyRing(g, b, s, PEARL);
    }

    // --- True Deity ----------------------------------------------------------
    // Build: stardust and orbiting stars (or embers in twilight), eyes, the
    // great nimbus, wings, and last the grand eye.

    static void trueDeity(Pens p, Body b, Look s) {
        DivineFxGeo g = p.light();
        float f = s.strength();
        float mVortex = piece(s.build(), 0.0f, 0.35f);
        float mCrown = piece(s.build(), 0.25f, 0.70f);
        float mWings = piece(s.build(), 0.40f, 0.95f);
        // The grand eye opens last, only over the final tenth of the build.
        float mEye = piece(s.build(), 0.90f, 1.0f);

        // Embers use the full strength and skip the build window, so they show from the start in
        // twilight.
        if (s.twilight()) {
            // twilight: embers instead of stars
            embers(g, b, s, 10, f);
        } else {
            stardust(g, b, s, 8, f * mVortex);
            orbitingStars(g, b, s, f * mVortex, mVortex);
        }
        // In twilight the face eyes are dimmed to under a third of their normal strength.
        eyes(g, b.head(), STARLIGHT, COSMIC, (s.twilight() ? 0.25f : 0.85f) * f * mCrown, true);
        if (!s.cloaked()) {
            greatNimbus(p, b, s, f * mCrown, mCrown, mEye, mWings);
            DivineWings.draw(p, b.body(), AscensionStage.TRUE_DEITY, s, mWings);
        }
        epiphanyRing(g, b, s, COSMIC.mix(TD_GOLD, 0.3f));
    }

    // ------------------------------------------------------------------------
    //  THE GOLDEN HALO
    // ------------------------------------------------------------------------
    // A golden ring above the head, tilted 24° back. It gathers as the form
    // builds: the arc grows until the ring is whole while the ring shrinks to
    // its final size. Solid pens get a lit torus once strong enough, ink pens a
    // gold ink arc before that.
    static void goldenHalo(Pens p, BodyFrame head, Look s, float a, float form) {
        if (a <= 0.004f) return;
        DivineFxGeo g = p.light();
        float time = s.time();
        float room = Mth.clamp(s.room(), 0f, 1f);
        Vec3 mid = head.at(0, Mth.lerp(room, -9.4f, -11.2f), 1.4);
        double tilt = Math.toRadians(24);
        Vec3 x = head.x.normalize();
        Vec3 y = head.back().normalize().scale(Math.cos(tilt)).add(head.up().normalize().scale(Math.sin(tilt)));
        Vec3 n = x.cross(y).normalize();
        // Flip the normal so it faces the head's up side; the disc, flare and sparks are offset
        // along it.
        if (n.dot(head.up()) < 0) {
            n = n.scale(-1);
        }
        // The ring starts large and shrinks as it gathers. At room 1, form 0 gives 0.3 × 2.2 =
        // 0.66, and form 1 gives 0.3.
        double r = Mth.lerp(room, 0.25f, 0.3f) * (1.0 + 1.2 * (1.0 - form));
        // The arc closes once form reaches 0.8 (0.8 × 1.25 = 1). Below that it covers the same
        // share of the ring, e.g. form 0.4 gives half a ring.
        double sweep = Math.PI * 2 * Mth.clamp(form * 1.25f, 0f, 1f);
        // the open arc is centered on the top of the ring
        double start = Math.PI / 2 - sweep * 0.5;
        float breathe = 0.85f + 0.15f * Mth.sin(time * 0.06f + s.seed());
        float solid = Math.min(1f, a);
        // The torus and the ink arc below use opposite tests on the same value, so at most one of
        // them draws the ring wire.
        if (p.solid() != null && solid > 0.5f) {
            torus(p.solid(), mid, x, y, r, 0.03, start, sweep, 40, 8, n, head.up().normalize());
        }
        if (p.ink() != null && solid <= 0.5f) {
            // Alpha tops out at 1.6 × 0.5 = 0.8, just before the torus takes over.
            arc(p.ink(), mid, x, y, r, 0.03, start, sweep, 48, INK_GOLD.alpha(1.6f * solid));
        }
        // Solid and ink pens are fed above this point, so they still draw when the light pen is
        // muted.
        if (g.muted()) return;

        arc(g, mid, x, y, r, 0.13, start, sweep, 48, GOLD.alpha(0.42f * a * breathe));
        arc(g, mid.add(n.scale(0.025)), x, y, r, 0.012, start, sweep, 48, GOLD_LIT.alpha(0.7f * a));
        g.disc(mid, n, r * 0.95, GOLD.alpha(0.1f * a * breathe), GOLD.alpha(0f), 32);
        g.flare(mid.add(n.scale(0.05)), r * 1.6, GOLD.alpha(0.1f * a * breathe));

        // a second, wider ring tilted 22° off the first and precessing around it
        double precess = time * 0.03 + s.seed();
        Vec3 axis = x.scale(Math.cos(precess)).add(y.scale(Math.sin(precess)));
        Vec3 n2 = rotate(n, axis, Math.toRadians(22));
        Vec3[] b2 = DivineFxGeo.basis(n2);
        double r2 = r * 1.22;
        // The second ring reuses the first ring's sweep, but it starts at angle 0 in its own
        // precessing basis rather than centered.
        arc(g, mid, b2[0], b2[1], r2, 0.03, 0, sweep, 48, GOLD_PALE.alpha(0.35f * a));
        arc(g, mid, b2[0], b2[1], r2, 0.006, 0, sweep, 48, WHITE.alpha(0.6f * a));
        for (int i = 0; i < 6; i++) {
            double ang = -time * 0.04 + i * Math.PI / 3;
            Vec3 at = mid.add(b2[0].scale(Math.cos(ang) * r2)).add(b2[1].scale(Math.sin(ang) * r2));
            g.star(at, 0.05, 0.007, time * 0.05 + i, WHITE.alpha(0.85f * a));
        }

        // sparks winding around the wire, only where the arc already exists
        for (int i = 0; i < 10; i++) {
            double along = time * 0.05 + i * Math.PI * 2 / 10;
            // Sparks travel the whole circle but appear only over the part of the arc already
            // gathered.
            if (within(along, start, sweep)) {
                double around = time * 0.4 + i * 1.7;
                Vec3 rad = x.scale(Math.cos(along)).add(y.scale(Math.sin(along)));
                Vec3 at = mid.add(rad.scale(r + 0.065 * Math.cos(around)))
                        .add(n.scale(0.065 * Math.sin(around)));
                float twinkle = 0.6f + 0.4f * Mth.sin(time * 0.3f + i);
                g.star(at, 0.035, 0.005, time * 0.08 + i, WHITE.alpha(0.9f * a * twinkle));
                g.flare(at, 0.03, GOLD_PALE.alpha(0.6f * a * twinkle));
            }
        }

        // flickering rays rising off the wire
        for (int i = 0; i < 14; i++) {
            double ang = time * 0.006 + i * Math.PI * 2 / 14;
            if (within(ang, start, sweep)) {
                Vec3 rad = x.scale(Math.cos(ang)).add(y.scale(Math.sin(ang)));
                Vec3 from = mid.add(rad.scale(r)).add(n.scale(0.03));
                float flick = 0.7f + 0.3f * Mth.sin(time * 0.23f + i * 2.3f);
                // Ray length scales with form, so the rays grow out of the wire as the halo
                // gathers.
                double fl = (i % 2 == 0 ? 0.2 : 0.12) * flick * form;
                Vec3 to = from.add(n.scale(fl)).add(rad.scale(fl * 0.35));
                g.streak(from, to, 0.018, 0, GOLD_PALE.alpha(0.6f * a * flick), GOLD.alpha(0));
            }
        }
    }

    // ------------------------------------------------------------------------
    //  THE LIGHT NIMBUS
    // ------------------------------------------------------------------------
    // Creativity's nimbus: a pearl disc behind the head with prismatic rings,
    // rays past the rim, a six-point star, tumbling cubes and a bright heart.
    // It is pushed clear of the wings by haloCenter.
    static void lightNimbus(Pens p, Body b, Look s, float a, float form, float wings) {
        if (a <= 0.004f) return;
        BodyFrame head = b.head();
        DivineFxGeo g = p.light();
        float time = s.time();
        float room = Mth.clamp(s.room(), 0f, 1f);
        // smaller with less room and when leaning
        double dilate = Mth.lerp(room, 0.55f, 1.0f) * (1 - 0.3 * Mth.clamp(s.lean(), 0, 1));

        Vec3 x = head.x.normalize();
        Vec3 y = head.y.normalize();
        Vec3 back = head.back().normalize();

        // At dilate 1 the radius goes from 0.256 at form 0 to 0.64 at form 1.
        double r = 0.64 * dilate * (0.4 + 0.6 * form);
        // form is scaled only after r is set, so the rays and the star shrink with dilate while r
        // is not scaled twice.
        form *= (float) dilate;
        // behind the head, nudged clear of the wings
        Vec3 mid = haloCenter(b, AscensionStage.CREATIVITY, s, wings,
                head.at(0, -4.6, Mth.lerp(room, 5.4f, 6.6f)), back, r);

        float k = Math.min(1f, a);
        // Ink is drawn before the muted check below, so it still draws when the light pen is
        // muted.
        if (p.ink() != null) {
            // pearl ground
            p.ink().disc(mid, back, r, DivineFxGeo.Rgba.rgb(0xF4F9FF, 0.30f * k),
                    DivineFxGeo.Rgba.rgb(0xE6F2FF, 0.14f * k), 40);
            // edge definition: white outline
            arc(p.ink(), mid, x, y, r, 0.024, 0, Math.PI * 2, 64, DivineFxGeo.Rgba.rgb(0xFFFFFF, 0.55f * k));
        }
        if (g.muted()) return;

        float breathe = 0.80f + 0.20f * Mth.sin(time * 0.07f + s.seed());

        // white-pearl ground
        g.disc(mid, back, r, WHITE.alpha(0.12f * a * breathe), PEARL.alpha(0.030f * a), 40);

        // the wide soft rainbow ring at the rim
        prismaticRing(g, mid, x, y, r, 0.08, 64, time, 0, 0.45f * a, 0.10f);
        // a thin whitened ring over it
        prismaticRing(g, mid, x, y, r, 0.014, 64, time, 0, 0.95f * a, 0.7f);
        arc(g, mid, x, y, r * 0.84, 0.008, 0, Math.PI * 2, 56, WHITE.alpha(0.5f * a));
        arc(g, mid, x, y, r * 0.50, 0.006, 0, Math.PI * 2, 40, WHITE.alpha(0.4f * a));

        // prismatic rays past the rim, long and short in turn
        for (int i = 0; i < 24; i++) {
            double ang = time * 0.004 + i * Math.PI / 12;
            Vec3 rad = x.scale(Math.cos(ang)).add(y.scale(Math.sin(ang)));
            double fl = (i % 2 == 0 ? 0.24 : 0.12) * (0.9 + 0.1 * Math.sin(time * 0.1 + i)) * form;
            Vec3 from = mid.add(rad.scale(r + 0.04));
            DivineFxGeo.Rgba c = prism(i / 24f + time * 0.003f, 0.45f);
            g.streak(from, from.add(rad.scale(fl)), 0.022, 0, c.alpha(0.6f * a), c.alpha(0));
        }

        // a slowly turning six-point star: each tip joined to the one two steps on
        double s6 = -time * 0.008;
        Vec3[] tips = new Vec3[6];
        for (int i = 0; i < 6; i++) {
            double ang = s6 + i * Math.PI / 3;
            tips[i] = mid.add(x.scale(Math.cos(ang) * r * 0.66)).add(y.scale(Math.sin(ang) * r * 0.66));
        }
        for (int i = 0; i < 6; i++) {
            DivineFxGeo.Rgba c = prism(i / 6f + time * 0.004f, 0.30f).mix(WHITE, 0.4f);
            // Joining each tip to the one two steps on gives two overlapping triangles, a
            // six-point star.
            g.streak(tips[i], tips[(i + 2) % 6], 0.008, 0.008, c.alpha(0.6f * a), c.alpha(0.6f * a));
            g.flare(tips[i], 0.04, c.alpha(0.6f * a));
        }
        // eight tumbling cubes circling on the inner ring
        for (int i = 0; i < 8; i++) {
            double ang = time * 0.02 + i * Math.PI / 4;
            Vec3 at = mid.add(x.scale(Math.cos(ang) * r * 0.84)).add(y.scale(Math.sin(ang) * r * 0.84));
            cube(g, at, x, y, back, 0.028, time * 0.08 + i, time * 0.06 + i * 1.3,
                    prism(i / 8f + time * 0.005f, 0.40f), a);
        }

        // the pulsing white heart
        float pulse = 0.75f + 0.25f * Mth.sin(time * 0.15f + s.seed());
        g.flare(mid, 0.16, WHITE.alpha(0.6f * a * pulse));
        g.star(mid, 0.24 * form, 0.016, time * 0.01, WHITE.alpha(0.9f * a * pulse));
        for (int i = 0; i < 4; i++) {
            double ang = time * 0.02 + i * Math.PI * 0.5 + Math.PI / 4;
            Vec3 at = mid.add(x.scale(Math.cos(ang) * 0.07)).add(y.scale(Math.sin(ang) * 0.07));
            g.flare(at, 0.03, prism(i * 0.25f + time * 0.01f, 0.6f).alpha(0.7f * a));
        }
    }

    /**
     * Where the nimbus sits this tick. Leaning lifts it along the head's up
     * axis; then it is pushed back along its normal, at most 0.9, to clear the
     * wings.
     */
    static Vec3 haloCenter(Body b, AscensionStage stage, Look s, float wings,
                           Vec3 origin, Vec3 back, double r) {
        float lean = Mth.clamp(s.lean(), 0, 1);
        Vec3 mid = origin;
        if (lean > 0) {
            // The lift grows with the nimbus radius, e.g. full lean with r = 0.5 raises it by
            // 0.85.
            mid = mid.add(b.head().up().normalize().scale(lean * (1.3 * r + 0.2)));
        }
        // The push is capped at 0.9 above; no lower bound is applied here.
        double push = Math.min(0.9, DivineWings.clearance(b.body(), stage, s, wings, mid, back, r * 1.3));
        return mid.add(back.scale(push));
    }

    // ------------------------------------------------------------------------
    //  THE GREAT NIMBUS
    // ------------------------------------------------------------------------
    // True Deity's nimbus: a dark cosmic disc with nebula arms and stars, a
    // gold rim, rays, orbiting lights and shooting stars, and the grand eye at
    // its center. In twilight it flickers, breaks into seven ash fragments and
    // the eye stays nearly shut.
    static void greatNimbus(Pens p, Body b, Look s, float a, float form, float eye, float wings) {
        if (a <= 0.004f) return;
        BodyFrame head = b.head();
        DivineFxGeo g = p.light();
        float time = s.time();
        boolean twilight = s.twilight();
        // Twilight flicker ranges from 0.10 to 0.60, since the product of the two sines stays
        // within ±1.
        float ash = twilight
                ? 0.35f + 0.25f * Mth.sin(time * 1.3f) * Mth.sin(time * 0.37f + 1.0f)
                : 1f;
        float room = Mth.clamp(s.room(), 0f, 1f);
        // smaller with less room and when leaning
        double size = Mth.lerp(room, 0.55f, 1.0f) * (1 - 0.3 * Mth.clamp(s.lean(), 0, 1));
        // Ray length and orbit radius keep 35% of their reach at zero room.
        float active = 0.35f + 0.65f * room;

        Vec3 x = head.x.normalize();
        Vec3 y = head.y.normalize();
        Vec3 back = head.back().normalize();

        double r = 0.62 * size * (0.4 + 0.6 * form);
        // behind the head, nudged clear of the wings
        Vec3 mid = haloCenter(b, AscensionStage.TRUE_DEITY, s, wings,
                head.at(0, -4.8, Mth.lerp(room, 5.6f, 7.0f)), back, r);
        double eyeR = 0.19 * size * (0.5 + 0.5 * form);

        float k = a * ash;
        // Capped at 1 because the strength a can exceed 1, while ink alphas must stay within
        // range.
        float kfx = Math.min(1f, k);
        // one whole ring, or seven fragments in twilight
        int solidRing = twilight ? 7 : 1;
        // Together with the test below, this draws either the solid torus or the inked rim, never
        // both: the torus needs full light, no twilight and strength above 0.5.
        if (p.solid() != null && !twilight && Math.min(1f, a) > 0.5f) {
            torus(p.solid(), mid, x, y, r, 0.028 * size, 0, Math.PI * 2, 56, 8,
                    back, head.up().normalize());
        }
        if (p.ink() != null) {
            // dark disc
            p.ink().disc(mid, back, r,
                    INK_NIGHT.alpha((twilight ? 0.30f : 0.74f) * kfx),
                    INK_NIGHT.alpha((twilight ? 0.15f : 0.55f) * kfx), 48);
            // inked rim, where no solid torus stands in for it
            for (int q = 0; q < solidRing; q++) {
                // In twilight each of the seven fragments starts at its seventh of the circle,
                // nudged by up to ±0.25 rad. Each spans 62% of that seventh, about 0.556 rad,
                // drawn with 10 segments.
                double sa = solidRing == 1 ? 0 : q * Math.PI * 2 / solidRing
                        + 0.25 * Math.sin(q * 2.3);
                double sn = solidRing == 1 ? Math.PI * 2 : (Math.PI * 2 / solidRing) * 0.62;
                // The inked rim is the complement of the torus condition above.
                if (twilight || Math.min(1f, a) <= 0.5f) {
                    arc(p.ink(), mid, x, y, r, 0.030, sa, sn, solidRing == 1 ? 72 : 10,
                            (twilight ? ASH : INK_GOLD).alpha(0.9f * kfx));
                }
            }
            // outer ring and the inked eye
            arc(p.ink(), mid, x, y, r * 1.14, 0.012, 0, Math.PI * 2, 72, INK_GOLD.alpha(0.55f * kfx));
            // The ink eye gets the same openness as the light eye further down, so the two layers
            // line up.
            float poke = twilight ? 0.06f + 0.04f * Mth.sin(time * 0.9f) : eye * blink(time, s.seed());
            grandEyeInk(p.ink(), mid, x, y, eyeR, poke, kfx, twilight, pupil(g, mid, x, y));
        }
        if (g.muted()) return;
        DivineFxGeo.Rgba rim = twilight ? ASH : TD_GOLD;
        DivineFxGeo.Rgba deep = twilight ? ASH.mix(VIOLET, 0.4f) : COSMIC;
        g.disc(mid, back, r, deep.alpha(0.16f * k), NIGHT.alpha(0.05f * k), 48);
        if (!twilight) {
            // two spiral nebula arms
            for (int arm = 0; arm < 2; arm++) {
                for (int i = 0; i < 12; i++) {
                    double t = i / 12.0;
                    double ang = time * 0.006 + arm * Math.PI + t * Math.PI * 1.4;
                    double rr = r * (0.12 + 0.62 * t);
                    Vec3 at = mid.add(x.scale(Math.cos(ang) * rr)).add(y.scale(Math.sin(ang) * rr));
                    DivineFxGeo.Rgba c = (i % 3 == 0 ? VIOLET : COSMIC).mix(STARLIGHT, 0.2f);
                    g.flare(at, 0.05 + 0.07 * (1 - t), c.alpha(0.20f * k));
                }
            }
            // a fixed, seeded field of twinkling stars inside the disc
            RandomSource rand = RandomSource.create(s.seed() * 31L + 5L);
            for (int i = 0; i < 30; i++) {
                double ang = rand.nextDouble() * Math.PI * 2 + time * 0.004;
                // The square root spreads the stars evenly over the disc's area instead of
                // bunching them at the center.
                double rr = r * Math.sqrt(rand.nextDouble()) * 0.9;
                Vec3 at = mid.add(x.scale(Math.cos(ang) * rr)).add(y.scale(Math.sin(ang) * rr));
                float tw = 0.4f + 0.6f * Mth.sin(time * (0.1f + 0.15f * rand.nextFloat()) + i * 2.1f);
                g.star(at, 0.025 + 0.025 * rand.nextDouble(), 0.004, i, STARLIGHT.alpha(0.9f * k * tw));
            }
        }
        // the rim: a wide soft band and a bright thin line
        for (int q = 0; q < solidRing; q++) {
            double sa = solidRing == 1 ? 0 : q * Math.PI * 2 / solidRing
                    + 0.25 * Math.sin(q * 2.3);
            double sn = solidRing == 1 ? Math.PI * 2 : (Math.PI * 2 / solidRing) * 0.62;
            arc(g, mid, x, y, r, 0.110 * size, sa, sn, solidRing == 1 ? 72 : 10, rim.alpha(0.32f * k));
            arc(g, mid.add(back.scale(-0.030)), x, y, r, 0.012, sa, sn,
                    solidRing == 1 ? 72 : 10, rim.mix(WHITE, 0.4f).alpha(0.8f * k));
        }
        // twelve diamond marks turning on the inner ring, every third brighter
        for (int i = 0; i < 12; i++) {
            double ang = -time * 0.008 + i * Math.PI / 6;
            Vec3 dir = x.scale(Math.cos(ang)).add(y.scale(Math.sin(ang)));
            Vec3 tan = x.scale(-Math.sin(ang)).add(y.scale(Math.cos(ang)));
            Vec3 at = mid.add(dir.scale(r * 0.80));
            double d = 0.030;
            DivineFxGeo.Rgba c = (twilight ? ASH : TD_GOLD.mix(WHITE, 0.3f))
                    .alpha(0.75f * k * (i % 3 == 0 ? 1f : 0.6f));
            g.quad(at.add(dir.scale(d * 1.8)), at.add(tan.scale(d)),
                    at.subtract(dir.scale(d * 1.8)), at.subtract(tan.scale(d)),
                    c, c.alpha(c.a() * 0.4f), c, c.alpha(c.a() * 0.4f));
        }
        arc(g, mid, x, y, r * 0.68, 0.008, 0, Math.PI * 2, 56, STARLIGHT.alpha(0.5f * k));
        arc(g, mid, x, y, r * 0.92, 0.006, 0, Math.PI * 2, 64, STARLIGHT.alpha(0.35f * k));
        // Everything from here through the shooting stars is skipped in twilight.
        if (!twilight) {
        // the outer gold ring, studded with eight stars
        arc(g, mid, x, y, r * 1.14, 0.020, 0, Math.PI * 2, 72, TD_GOLD.alpha(0.30f * k));
        for (int i = 0; i < 8; i++) {
            double ang = time * 0.015 + i * Math.PI / 4;
            Vec3 at = mid.add(x.scale(Math.cos(ang) * r * 1.14)).add(y.scale(Math.sin(ang) * r * 1.14));
            g.star(at, 0.05 * size, 0.008, time * 0.04 + i, WHITE.alpha(0.85f * k));
        }
        // thin rays past the ring
        for (int i = 0; i < 36; i++) {
            double ang = time * 0.003 + i * Math.PI / 18;
            Vec3 dir = x.scale(Math.cos(ang)).add(y.scale(Math.sin(ang)));
            double fl = (i % 3 == 0 ? 0.34 : i % 3 == 1 ? 0.20 : 0.12)
                    * (0.88 + 0.12 * Math.sin(time * 0.11 + i * 1.7)) * form * size * active;
            Vec3 from = mid.add(dir.scale(r * 1.20));
            g.streak(from, from.add(dir.scale(fl)), 0.030, 0, TD_GOLD.alpha(0.6f * k), TD_GOLD.alpha(0));
        }
        // four long golden rays on the cross, each starting with a star
        for (int i = 0; i < 4; i++) {
            double ang = i * Math.PI * 0.5 - Math.PI * 0.5;
            Vec3 dir = x.scale(Math.cos(ang)).add(y.scale(Math.sin(ang)));
            Vec3 from = mid.add(dir.scale(r * 1.16));
            g.streak(from, from.add(dir.scale(0.50 * form * size * active)), 0.045, 0, GOLD_LIT.alpha(0.85f * k),
                    TD_GOLD.alpha(0));
            g.star(from, 0.10 * size, 0.010, 0, WHITE.alpha(0.7f * k));
        }
        // three lights orbiting on a plane tilted 25°, each with a small ring
        Vec3 xt = rotate(y, x, Math.toRadians(25));
        for (int i = 0; i < 3; i++) {
            double s6 = time * (0.02 + 0.006 * i) + i * Math.PI * 2 / 3;
            double rr = r * (1.30 + 0.08 * i) * (0.8 + 0.2 * active);
            Vec3 at = mid.add(x.scale(Math.cos(s6) * rr)).add(xt.scale(Math.sin(s6) * rr));
            DivineFxGeo.Rgba c = i == 0 ? TD_GOLD : (i == 1 ? STARLIGHT : VIOLET.mix(STARLIGHT, 0.3f));
            g.flare(at, 0.07, c.alpha(0.8f * k));
            g.flare(at, 0.025, WHITE.alpha(0.9f * k));
            Vec3 ringNormal = rotate(back, x, 0.6 + i);
            Vec3[] b2 = DivineFxGeo.basis(ringNormal);
            g.ringIn(at, b2[0], b2[1], 0.05, 0.060, 16, c.alpha(0.7f * k), c.alpha(0.7f * k));
        }
        // shooting stars: each slot is reborn every cycle at a new seeded angle
        // and flies outward from the rim, brightening and fading
        for (int i = 0; i < 8; i++) {
            // The lifespan is 50 to 60 ticks, different per slot, so the slots do not reset
            // together.
            float lifeSpan = 50 + (i * 7) % 11;
            float pos = (time + i * 9.1f) / lifeSpan;
            long born = (long) Math.floor(pos);
            float age = pos - born;
            // The life index born goes into the seed, so each star keeps one angle for a whole
            // life and gets a new one when it is reborn.
            RandomSource rand = RandomSource.create((long) s.seed() * 131 + i * 7919L + born * 104729L);
            double ang = rand.nextDouble() * Math.PI * 2;
            Vec3 dir = x.scale(Math.cos(ang)).add(y.scale(Math.sin(ang)));
            Vec3 at = mid.add(dir.scale(r * (1.05 + 0.60 * age * active)))
                    .add(back.scale(0.10 * age));
            // Zero at birth and at death, so a rebirth never pops in at full brightness.
            float flash = (float) Math.sin(Math.PI * age);
            g.star(at, 0.04, 0.005, i, STARLIGHT.alpha(0.8f * k * flash));
        }
        }
        // the grand eye: it blinks and its pupil follows the camera; in
        // twilight it stays nearly shut
        float eyeOpen = eye * blink(time, s.seed());
        // In twilight, openness is held between 0.02 and 0.10 and the blink is ignored.
        if (twilight) eyeOpen = 0.06f + 0.04f * Mth.sin(time * 0.9f);
        grandEye(g, mid, x, y, eyeR, eyeOpen, k, twilight, pupil(g, mid, x, y), time);
    }

    /** The pupil's glance direction in the eye's plane, toward the camera. */
    static double[] pupil(DivineFxGeo g, Vec3 mid, Vec3 x, Vec3 y) {
        Vec3 to = g.camera.subtract(mid);
        double len = to.length();
        // If the camera is almost at the eye's center, the pupil stays centered instead of
        // dividing by a near-zero length.
        if (len < 1e-4) return new double[]{0, 0};
        Vec3 dir = to.scale(1 / len);
        // The gain of 1.6 makes the glance saturate early: a direction component of 0.5 gives 0.8,
        // and 0.625 or more gives the full 1.
        return new double[]{Mth.clamp(dir.dot(x) * 1.6, -1, 1), Mth.clamp(dir.dot(y) * 1.6, -1, 1)};
    }

    /** The grand eye in ink: the lid outlines, and when open enough an iris
     *  disc and a dark pupil shifted toward the camera.
     */
    static void grandEyeInk(DivineFxGeo ink, Vec3 mid, Vec3 x, Vec3 y, double r,
                            float open, float k, boolean twilight, double[] pupil) {
        eyeInk(ink, mid, x, y, r, open, k, twilight);
        // The ink iris uses a slightly higher threshold than eye() (0.15 against 0.08), matching
        // grandEye.
        if (open <= 0.15f || twilight) return;
        double h = r * 0.42 * open;
        // iris sized to the opening
        double pr = Math.min(r * 0.40, h * 0.95);
        Vec3 n = x.cross(y).normalize();
        Vec3 pos = mid.add(x.scale(pupil[0] * pr * 0.30)).add(y.scale(pupil[1] * pr * 0.30));
        ink.disc(pos, n, pr, DivineFxGeo.Rgba.rgb(0x1B2A8A, 0.55f * k * open),
                DivineFxGeo.Rgba.rgb(0x2B3FD0, 0.35f * k * open), 24);
        // the pupil
        Vec3 star = pos.add(x.scale(pupil[0] * pr * 0.15)).add(y.scale(pupil[1] * pr * 0.15));
        ink.disc(star, n, pr * 0.38, DivineFxGeo.Rgba.rgb(0x02030A, 0.95f * k * open),
                DivineFxGeo.Rgba.rgb(0x02030A, 0.90f * k * open), 20);
    }

    /** A glowing almond eye: gold lids (ash when dim) and, when open enough,
     *  a starlit iris with a ring, a star and a flare. */
    static void eye(DivineFxGeo g, Vec3 mid, Vec3 x, Vec3 y, double r, float open,
                    float k, boolean twilight) {
        if (g.muted()) return;
        double h = r * 0.42 * open;
        // u scales every stroke width to the eye's size, relative to a base radius of 0.19.
        double u = r / 0.19;
        int n = 14;
        Vec3[] top = new Vec3[n + 1];
        Vec3[] bot = new Vec3[n + 1];
        for (int i = 0; i <= n; i++) {
            double t = -1 + 2.0 * i / n;
            // bulge is 0 at t = ±1, so both lids meet at the corners mid ± r·x.
            double bulge = 1 - t * t;
            top[i] = mid.add(x.scale(r * t)).add(y.scale(-(h + 0.012 * u) * bulge));
            bot[i] = mid.add(x.scale(r * t)).add(y.scale((h * 0.8 + 0.012 * u) * bulge));
        }
        // eyelids: a soft wide band and a bright core on top, a thin lower line
        DivineFxGeo.Rgba rim = twilight ? ASH : TD_GOLD;
        for (int i = 0; i < n; i++) {
            g.streak(top[i], top[i + 1], 0.035 * u, 0.035 * u,
                    rim.alpha(0.3f * k), rim.alpha(0.3f * k));
            g.streak(top[i], top[i + 1], 0.011 * u, 0.011 * u,
                    rim.mix(WHITE, 0.35f).alpha(0.95f * k), rim.mix(WHITE, 0.35f).alpha(0.95f * k));
            g.streak(bot[i], bot[i + 1], 0.009 * u, 0.009 * u, rim.alpha(0.8f * k), rim.alpha(0.8f * k));
        }
        // Only the lids are drawn while the eye is nearly shut.
        if (open <= 0.08f) return;
        double rp = Math.min(r * 0.38, h * 0.95);
        Vec3 n3 = x.cross(y);
        g.disc(mid, n3, rp, STARLIGHT.alpha(0.55f * k * open), COSMIC.alpha(0.35f * k * open), 24);
        g.ring(mid, n3, rp * 0.92, rp * 1.08, 24, WHITE.alpha(0.8f * k * open), WHITE.alpha(0.8f * k * open));
        g.star(mid, rp * 1.9, rp * 0.18, 0, WHITE.alpha(0.95f * k * open));
        g.flare(mid, rp * 1.4, WHITE.alpha(0.5f * k * open));
    }

    /** The grand eye in light: heavier lids with lashes, and when open enough a
     *  starlit iris with radial streaks, a gold ring, a pupil ring and a glint,
     *  all shifted toward the camera. */
    static void grandEye(DivineFxGeo g, Vec3 mid, Vec3 x, Vec3 y, double r,
                         float open, float k, boolean twilight, double[] pupil, float time) {
        // Openness is capped at 0.08 so eye() draws only its lids and returns before its own iris;
        // grandEye draws its iris below.
        eye(g, mid, x, y, r, Math.min(open, 0.08f), k, twilight);
        double h = r * 0.42 * open;
        double u = r / 0.19;
        DivineFxGeo.Rgba lid = twilight ? ASH : TD_GOLD;
        int n = 14;
        for (int i = 0; i <= n; i++) {
            double t = -1 + 2.0 * i / n;
            double bulge = 1 - t * t;
            Vec3 top = mid.add(x.scale(r * t)).add(y.scale(-(h + 0.012 * u) * bulge));
            Vec3 bot = mid.add(x.scale(r * t)).add(y.scale((h * 0.8 + 0.012 * u) * bulge));
            if (i > 0) {
                double tp = -1 + 2.0 * (i - 1) / n;
                double bp = 1 - tp * tp;
                Vec3 pt = mid.add(x.scale(r * tp)).add(y.scale(-(h + 0.012 * u) * bp));
                Vec3 pb = mid.add(x.scale(r * tp)).add(y.scale((h * 0.8 + 0.012 * u) * bp));
                g.streak(pt, top, 0.04 * u, 0.04 * u, lid.alpha(0.3f * k), lid.alpha(0.3f * k));
                g.streak(pt, top, 0.012 * u, 0.012 * u, lid.mix(WHITE, 0.35f).alpha(0.95f * k),
                        lid.mix(WHITE, 0.35f).alpha(0.95f * k));
                g.streak(pb, bot, 0.01 * u, 0.01 * u, lid.alpha(0.85f * k), lid.alpha(0.85f * k));
            }
            // lashes on every other inner point of the upper lid
            if (!twilight && i % 2 == 1 && i > 1 && i < n - 1) {
                Vec3 out = y.scale(-1).add(x.scale(t * 0.6)).normalize();
                // The floor of 0.3 keeps the lashes visible while the lid is nearly shut.
                double fl = r * (0.22 + 0.18 * bulge) * Math.max(0.3, open);
                g.streak(top, top.add(out.scale(fl)), 0.008 * u, 0, lid.alpha(0.8f * k), lid.alpha(0));
            }
        }
        // The iris is skipped when the eye is nearly shut and always in twilight.
        if (open <= 0.15f || twilight) {
            return;
        }
        // With h = 0.42·r·open, at full openness 0.95h ≈ 0.399r, just under the cap. At openness
        // 0.5 the iris shrinks to about 0.2r.
        double rp = Math.min(r * 0.4, h * 0.95);
        Vec3 n3 = x.cross(y).normalize();
        Vec3 at = mid.add(x.scale(pupil[0] * rp * 0.3)).add(y.scale(pupil[1] * rp * 0.3));
        float o = k * open;
        g.disc(at, n3, rp, STARLIGHT.alpha(0.18f * o), COSMIC.alpha(0.35f * o), 24);
        // radial streaks across the iris
        for (int i = 0; i < 24; i++) {
            double a = i * Math.PI / 12 + time * 0.002;
            Vec3 dir = x.scale(Math.cos(a)).add(y.scale(Math.sin(a)));
            g.streak(at.add(dir.scale(rp * 0.42)), at.add(dir.scale(rp * 0.96)),
                    0.004 * u, 0.002 * u, STARLIGHT.alpha(0.55f * o), COSMIC.alpha(0.3f * o));
        }
        g.ring(at, n3, rp * 0.94, rp * 1.06, 32, TD_GOLD.alpha(0.8f * o), TD_GOLD.alpha(0.8f * o));
        // the pupil ring, shifted further toward the camera
        Vec3 pos = at.add(x.scale(pupil[0] * rp * 0.15)).add(y.scale(pupil[1] * rp * 0.15));
        g.ring(pos, n3, rp * 0.36, rp * 0.42, 24, COSMIC.mix(WHITE, 0.4f).alpha(0.7f * o), COSMIC.alpha(0.2f * o));
        // the glint, up and to the side of the pupil
        Vec3 star = pos.add(x.scale(-rp * 0.22)).add(y.scale(-rp * 0.22));
        g.flare(star, rp * 0.18, WHITE.alpha(0.95f * o));
        g.star(star, rp * 0.50, rp * 0.05, 0, WHITE.alpha(0.7f * o));
    }

    /**
     * The eye's lid outlines in ink: gold, or ash when dim.
     */
    static void eyeInk(DivineFxGeo ink, Vec3 mid, Vec3 x, Vec3 y, double r, float open,
                       float k, boolean dim) {
        // This accepts a null pen, unlike the other ink helpers, which rely on their callers'
        // checks.
        if (ink == null || ink.muted()) {
            return;
        }
        double h = r * 0.42 * open;
        double u = r / 0.19;
        int n = 14;
        DivineFxGeo.Rgba dark = (dim ? ASH : INK_GOLD).alpha(0.9f * k);
        Vec3 lp = null, lb = null;
        for (int i = 0; i <= n; i++) {
            double t = -1 + 2.0 * i / n;
            double bulge = 1 - t * t;
            Vec3 toplid = mid.add(x.scale(r * t)).add(y.scale(-(h + 0.012 * u) * bulge));
            Vec3 botlid = mid.add(x.scale(r * t)).add(y.scale((h * 0.8 + 0.012 * u) * bulge));
            // The first point only seeds lp and lb; strokes start from the second point, giving n
            // segments per lid.
            if (lp != null) {
                ink.streak(lp, toplid, 0.016 * u, 0.016 * u, dark, dark);
                ink.streak(lb, botlid, 0.012 * u, 0.012 * u, dark, dark);
            }
            lp = toplid;
            lb = botlid;
        }
    }

    /** Eye openness: a short blink once per seeded period, otherwise fully open. */
    static float blink(float time, int seed) {
        // The period runs from 140 to 171 ticks, so different seeds blink out of step.
        float period = 140 + (seed & 31);
        // The double modulo keeps the phase in [0, period) even when time is negative; a single %
        // would leave it negative and the blink would never fire.
        float phase = ((time + (seed & 0xff) * 3.1f) % period + period) % period;
        if (phase < 6) {
            // This is a V over six ticks: 1 at phase 0, fully shut at phase 3, open again at phase
            // 6.
            return Math.abs(phase - 3) / 3;
        }
        return 1;
    }

    // --- embers --------------------------------------------------------------
    // Violet embers with pale ash cores drifting along the body's y axis,
    // glowing up and fading over each life.
    static void embers(DivineFxGeo g, Body b, Look s, int count, float f) {
        if (g.muted()) return;
        float time = s.time();
        Vec3 down = b.body().y.normalize();
        Vec3 mid = b.center();
        for (int i = 0; i < count; i++) {
            // Lives run 24 to 32 ticks. The distinct multipliers on i and born keep each ember and
            // each of its lives on its own random sequence.
            float life = 24 + (i * 5) % 9;
            float t = (time + i * 5.3f) / life;
            long born = (long) Math.floor(t);
            float age = t - born;
            RandomSource rand = RandomSource.create((long) s.seed() * 131 + i * 104729L + born * 1299709L);
            double ang = rand.nextDouble() * Math.PI * 2;
            Vec3 at = mid.add(b.body().x.normalize().scale(Math.cos(ang) * 0.4))
                    .add(b.body().back().normalize().scale(Math.sin(ang) * 0.3))
                    .add(down.scale(-0.5 + age * 1.6));
            float glow = (float) Math.sin(Math.PI * age) * f;
            g.flare(at, 0.09, VIOLET.alpha(0.6f * glow));
            g.flare(at, 0.03, ASH.mix(WHITE, 0.5f).alpha(0.9f * glow));
        }
    }

    /**
     * Maps build into a smoothstep window [from, to]: 0 at or before from, 1 at or after to, eased
     * in between. At build 0.5 with window 0.25 to 0.65, t = 0.625 and the result is 0.625² × (3 −
     * 1.25) ≈ 0.684. The windows overlap so each stage starts before the last one finishes. from
     * must differ from to, or the division is by zero.
     */
    static float piece(float build, float from, float to) {
        // At build 1 or more, every piece is exactly 1, whatever its window.
        if (build >= 1) return 1;
        float t = Mth.clamp((build - from) / (to - from), 0, 1);
        return t * t * (3 - 2 * t); // smoothstep
    }

    // ------------------------------------------------------------------------
    //  PRIMITIVES
    // ------------------------------------------------------------------------

    /**
     * An arc stroke in the plane of {@code x} and {@code y}, fading out across
     * its width and, unless it is a closed ring, at both ends. {@code width}
     * and radii are in blocks; the arc spans {@code sweep} radians from
     * {@code from}.
     */
    static void arc(DivineFxGeo g, Vec3 c, Vec3 x, Vec3 y, double r, double width,
                    double from, double sweep, int segments, DivineFxGeo.Rgba colour) {
        // A zero or negative sweep draws nothing, so a halo at form 0 stays invisible rather than
        // drawing a sliver.
        if (colour.a() <= 0.002f || sweep <= 0) {
            return;
        }
        DivineFxGeo.Rgba clear = colour.alpha(0f);
        // At least two segments, scaled to the swept share of a full ring. With 48 segments and a
        // sweep of π, this gives 24.
        int n = Math.max(2, (int) Math.ceil(segments * sweep / (Math.PI * 2)));
        boolean full = sweep >= Math.PI * 2 - 1e-4;
        for (int i = 0; i < n; i++) {
            double t0 = (double) i / n;
            double t1 = (double) (i + 1) / n;
            double a0 = from + sweep * t0;
            double a1 = from + sweep * t1;
            // a closed ring keeps full strength; an open arc fades over its
            // first and last eighth
            float f0 = full ? 1f : (float) Math.min(1, Math.min(t0, 1 - t0) * 8);
            float f1 = full ? 1f : (float) Math.min(1, Math.min(t1, 1 - t1) * 8);
            Vec3 d0 = x.scale(Math.cos(a0)).add(y.scale(Math.sin(a0)));
            Vec3 d1 = x.scale(Math.cos(a1)).add(y.scale(Math.sin(a1)));
            DivineFxGeo.Rgba c0 = colour.times(f0);
            DivineFxGeo.Rgba c1 = colour.times(f1);
            // the stroke's two halves: clear-in, solid-core, clear-out
            g.quad(c.add(d0.scale(r - width)), c.add(d0.scale(r)),
                    c.add(d1.scale(r)), c.add(d1.scale(r - width)),
                    clear, c0, c1, clear);
            g.quad(c.add(d0.scale(r)), c.add(d0.scale(r + width)),
                    c.add(d1.scale(r + width)), c.add(d1.scale(r)),
                    c0, clear, clear, c1);
        }
    }

    /** A ring whose vertex colours sweep the hue wheel. {@code whiten} mixes
     *  toward white; {@code shift} offsets the hue by thirds. */
    static void prismaticRing(DivineFxGeo g, Vec3 mid, Vec3 x, Vec3 y, double r,
                              double width, int segs, float time, int shift, float k, float whiten) {
        for (int i = 0; i < segs; i++) {
            double a0 = Math.PI * 2 * i / segs, a1 = Math.PI * 2 * (i + 1) / segs;
            // shift moves the hue by 0.33 turn per step, so the rings can start on different
            // colours.
            DivineFxGeo.Rgba k0 = prism(i / (float) segs + time * 0.006f + shift * 0.33f, 0.55f)
                    .mix(WHITE, whiten).alpha(k);
            DivineFxGeo.Rgba k1 = prism((i + 1) / (float) segs + time * 0.006f + shift * 0.33f, 0.55f)
                    .mix(WHITE, whiten).alpha(k);
            Vec3 d0 = x.scale(Math.cos(a0)).add(y.scale(Math.sin(a0)));
            Vec3 d1 = x.scale(Math.cos(a1)).add(y.scale(Math.sin(a1)));
            g.quad(mid.add(d0.scale(r - width)), mid.add(d0.scale(r)),
                    mid.add(d1.scale(r)), mid.add(d1.scale(r - width)),
                    k0.alpha(0), k0, k1, k1.alpha(0));
            g.quad(mid.add(d0.scale(r)), mid.add(d0.scale(r + width)),
                    mid.add(d1.scale(r + width)), mid.add(d1.scale(r)),
                    k0, k0.alpha(0), k1.alpha(0), k1);
        }
    }

    // a golden torus segment, shaded per vertex against the light direction
    static void torus(DivineFxGeo g, Vec3 mid, Vec3 x, Vec3 y, double R, double tube,
                      double s0, double sweep, int segMax, int sides, Vec3 god, Vec3 sunD) {
        if (g == null || g.muted()) return;
        Vec3 Y = god.normalize(), light = sunD.normalize();
        // At least three segments. The grid has one more row and column than quads, so the closing
        // seam reuses a full row of points.
        int segs = Math.max(3, (int) Math.ceil(segMax * sweep / (Math.PI * 2)));
        Vec3[][] pos = new Vec3[segs + 1][sides + 1];
        DivineFxGeo.Rgba[][] col = new DivineFxGeo.Rgba[segs + 1][sides + 1];
        for (int i = 0; i <= segs; i++) {
            double s = s0 + sweep * i / segs;
            Vec3 ring = x.scale(Math.cos(s)).add(y.scale(Math.sin(s)));
            for (int j = 0; j <= sides; j++) {
                double t = Math.PI * 2 * j / sides;
                Vec3 n = ring.scale(Math.cos(t)).add(Y.scale(Math.sin(t)));
                pos[i][j] = mid.add(ring.scale(R)).add(n.scale(tube));
                // lit tone toward the light, shade tone away from it
                double d = n.dot(light);
                // The shade side mixes linearly, while the lit side uses a 1.5 power so highlights
                // stay tight.
                DivineFxGeo.Rgba c = d > 0
                        ? GOLD_BODY.mix(GOLD_LIT, (float) Math.pow(d, 1.5))
                        : GOLD_BODY.mix(GOLD_SHADE, (float) (-d));
                // Always fully opaque, whatever the caller's strength.
                col[i][j] = c.alpha(1f);
            }
        }
        for (int i = 0; i < segs; i++)
            for (int j = 0; j < sides; j++)
                g.quad(pos[i][j], pos[i + 1][j], pos[i + 1][j + 1], pos[i][j + 1],
                        col[i][j], col[i + 1][j], col[i + 1][j + 1], col[i][j + 1]);
    }

    /** Two glowing eyes on the face. */
    static void eyes(DivineFxGeo g, BodyFrame head, DivineFxGeo.Rgba core,
                     DivineFxGeo.Rgba glow, float k, boolean starlight) {
        if (k <= 0.004f || g.muted()) return;
        for (int side = -1; side <= 1; side += 2) {
            // just proud of the face
            Vec3 at = head.at(side * 2.0, -3.5, -4.15);
            g.flare(at, 0.060, glow.alpha(0.55f * k));
            g.flare(at, 0.025, core.alpha(k));
            if (starlight) {
                g.star(at, 0.075, 0.006, 0, core.alpha(0.7f * k));
            }
        }
    }

    /** Soft flares over both hands. */
    static void handGlow(DivineFxGeo g, Body b, DivineFxGeo.Rgba colour, float k) {
        if (k <= 0.004f || g.muted()) return;
        g.flare(b.rightHand(), 0.16, colour.alpha(k));
        g.flare(b.leftHand(), 0.16, colour.alpha(k));
    }

    static void risingMotes(DivineFxGeo g, Body b, Look s, int count,
                            DivineFxGeo.Rgba core, DivineFxGeo.Rgba glow, float k) {
        if (k <= 0.004f || g.muted()) return;
        float time = s.time();
        Vec3 up = b.body().up().normalize();
        Vec3 mid = b.center();
        for (int i = 0; i < count; i++) {
            // Lives run 30 to 40 ticks. The seed's low bits shift the timing, so different seeds
            // do not release motes in step.
            float life = 30 + (i * 7) % 11;
            float t = (time + i * 9.7f + (s.seed() & 31)) / life;
            long born = (long) Math.floor(t);
            float age = t - born;
            RandomSource rand = RandomSource.create((long) s.seed() * 31 + i * 7907L + born * 15485863L);
            double ang = rand.nextDouble() * Math.PI * 2;
            double rad = 0.30 + rand.nextDouble() * 0.25;
            Vec3 at = mid.add(b.body().x.normalize().scale(Math.cos(ang) * rad))
                    .add(b.body().back().normalize().scale(Math.sin(ang) * rad * 0.7))
                    .add(up.scale(-0.6 + rand.nextDouble() * 0.8 + age * 0.9));
            // The squared sine fades each mote to zero at both ends of its life, so the reseed at
            // rebirth is never seen.
            float glimmer = (float) Math.pow(Math.sin(Math.PI * age), 2) * k;
            g.star(at, 0.06 + rand.nextDouble() * 0.03, 0.009, time * 0.06 + i,
                    core.alpha(0.9f * glimmer));
            g.flare(at, 0.05, glow.alpha(0.5f * glimmer));
        }
    }

    /** Twinkling star motes drifting slowly around the body. */
    static void stardust(DivineFxGeo g, Body b, Look s, int count, float k) {
        if (k <= 0.004f || g.muted()) return;
        float time = s.time();
        Vec3 mid = b.center();
        Vec3 down = b.body().y.normalize();
        for (int i = 0; i < count; i++) {
            float life = 40 + (i * 7) % 13;
            float t = (time + i * 11.3f + (s.seed() & 63)) / life;
            long born = (long) Math.floor(t);
            float age = t - born;
            RandomSource rand = RandomSource.create((long) s.seed() * 977 + i * 7919L + born * 104729L);
            double ang = rand.nextDouble() * Math.PI * 2;
            double rad = 0.35 + rand.nextDouble() * 0.45;
            Vec3 at = mid.add(b.body().x.normalize().scale(Math.cos(ang) * rad))
                    .add(b.body().back().normalize().scale(Math.sin(ang) * rad))
                    .add(down.scale(-1.0 + rand.nextDouble() * 1.4 + age * 0.5));
            // The cube gives a shorter, sharper twinkle than the motes' square.
            float knob = (float) Math.pow(Math.sin(Math.PI * age), 3) * k;
            g.star(at, 0.05, 0.006, i, STARLIGHT.alpha(0.9f * knob));
            g.flare(at, 0.04, COSMIC.alpha(0.5f * knob));
        }
    }

    /** Prismatic wireframe cubes circling the body, farther out while the form
     *  is still rising. */
    static void shards(DivineFxGeo g, Body b, Look s, int count, float k, float rising) {
        if (k <= 0.004f || g.muted()) return;
        float time = s.time();
        Vec3 mid = b.center();
        Vec3 side = b.body().x.normalize();
        Vec3 back = b.body().back().normalize();
        Vec3 up = b.body().up().normalize();
        for (int sh = 0; sh < count; sh++) {
            // circling the body at staggered heights
            double ph = time * (0.03 + 0.006 * sh) + sh * 2 * Math.PI / count + s.seed();
            // While rising is 0 the circle is 2.5 times wider, and it draws in as the form builds.
            double r = (0.72 + 0.08 * Math.sin(time * 0.05 + sh))
                    * (1 + 1.5 * (1 - rising));
            // With four shards the base heights are −0.45, −0.07, 0.31 and 0.69.
            double drift = -0.45 + 0.38 * sh + 0.08 * Math.sin(time * 0.07 + sh * 2);
            Vec3 at = mid.add(side.scale(Math.cos(ph) * r))
                    .add(back.scale(Math.sin(ph) * r)).add(up.scale(drift));
            // tumbling prismatic cubes
            double d = 0.055 + 0.010 * (sh % 2);
            DivineFxGeo.Rgba c = prism(time * 0.005f + sh * 0.25f, 0.45f);
            cube(g, at, side, up, back, d, time * 0.06 + sh, time * 0.045 + sh * 1.3, c, k);
        }
    }

    /** A tumbling cube as a crisp wireframe: 8 corners turned about two axes,
     *  12 bright edges, a faint glow at the center. */
    static void cube(DivineFxGeo g, Vec3 at, Vec3 a0, Vec3 a1, Vec3 a2,
                     double d, double rx, double rz, DivineFxGeo.Rgba color, float k) {
        // The three axes are turned the same way, so an orthogonal input frame stays orthogonal.
        Vec3 e0 = rotate(rotate(a0, a1, rx), a0, rz);
        Vec3 e1 = rotate(rotate(a1, a1, rx), a0, rz);
        Vec3 e2 = rotate(rotate(a2, a1, rx), a0, rz);
        Vec3[] v = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            v[i] = at.add(e0.scale((i & 1) == 0 ? -d : d))
                    .add(e1.scale((i & 2) == 0 ? -d : d))
                    .add(e2.scale((i & 4) == 0 ? -d : d));
        }
        DivineFxGeo.Rgba edge = color.mix(WHITE, 0.35f).alpha(0.85f * k);
        for (int i = 0; i < 8; i++) {
            // Each corner links only to corners whose index adds one missing bit, so all 12 edges
            // are drawn exactly once: v[0] links to v[1], v[2] and v[4].
            for (int bit = 1; bit <= 4; bit <<= 1) {
                if ((i & bit) == 0) {
                    g.streak(v[i], v[i | bit], 0.008, 0.008, edge, edge);
                }
            }
        }
        g.flare(at, d * 2.2, color.alpha(0.35f * k));
    }

    /** Three stars circling the head on a tilted orbit, each trailing a streak. */
    static void orbitingStars(DivineFxGeo g, Body b, Look s, float k, float rising) {
        if (k <= 0.004f || g.muted()) return;
        float time = s.time();
        Vec3 mid = b.headCenter();
        Vec3 side = b.body().x.normalize();
        Vec3 back = b.body().back().normalize();
        Vec3 up = b.body().up().normalize();
        // the orbital plane is tilted 22° about the side axis
        Vec3 orb = rotate(back, side, Math.toRadians(22));
        for (int st = 0; st < 3; st++) {
            double ph = time * 0.05 + st * 2 * Math.PI / 3 + s.seed();
            // The orbit radius shrinks from 1.2 at rising 0 to 0.48 once risen.
            double r = 0.48 * (1 + 1.5 * (1 - rising));
            Vec3 at = mid.add(side.scale(Math.cos(ph) * r)).add(orb.scale(Math.sin(ph) * r))
                    .add(up.scale(0.05 * Math.sin(ph * 2)));
            // The trail end sits 0.5 rad behind on the same orbit, without the vertical bob.
            Vec3 trail = mid.add(side.scale(Math.cos(ph - 0.5) * r))
                    .add(orb.scale(Math.sin(ph - 0.5) * r));
            g.streak(at, trail, 0.020, 0.0, STARLIGHT.alpha(0.5f * k), COSMIC.alpha(0));
            g.star(at, 0.07, 0.008, time * 0.05 + st, WHITE.alpha(0.95f * k));
            g.flare(at, 0.06, COSMIC.alpha(0.6f * k));
        }
    }

    /** The epiphany moment: a spreading soft ring and a fading bloom. */
    static void epiphanyRing(DivineFxGeo g, Body b, Look s, DivineFxGeo.Rgba colour) {
        float e = s.epiphany();
        if (e <= 0 || g.muted()) return;
        // The ring shows only while epiphany is above 0.65. Over that span it spreads from radius
        // 0.4 to 3.0 and thins from 0.30 to 0.05.
        float phase = 1 - e;
        Vec3 mid = b.center();
        Vec3 up = b.body().up().normalize();
        // a soft ring that spreads, thins and dims
        if (phase < 0.35f) {
            float t = phase / 0.35f;
            double r = 0.4 + 2.6 * t;
            g.softRing(mid, up, r, 0.25 * (1 - t) + 0.05, colour.mix(WHITE, 0.4f).alpha(0.7f * (1 - t)), 48);
        }
        // The bloom shrinks and dims with e until the e <= 0 check stops drawing.
        g.flare(mid, 0.8 + 0.6 * e, colour.alpha(0.18f * e));
    }

    /** Rotate a vector about an axis (Rodrigues). */
    static Vec3 rotate(Vec3 v, Vec3 axis, double a) {
        Vec3 k = axis.normalize();
        double cos = Math.cos(a), sin = Math.sin(a);
        // Rodrigues' formula. Only the axis is normalized, so v keeps its length.
        return v.scale(cos).add(k.cross(v).scale(sin))
                .add(k.scale(k.dot(v) * (1 - cos)));
    }

    /** An HSV-style colour at full value for a hue given in turns. */
    static DivineFxGeo.Rgba prism(float h, float sat) {
        // Wraps any hue, negative ones too, into [0, 1) and then into six sectors. For example,
        // −0.25 becomes 0.75, then 4.5: sector 4, f = 0.5.
        h = ((h % 1f) + 1f) % 1f * 6f;
        int i = (int) h;
        float f = h - i;
        float p = 1 - sat, q = 1 - sat * f, t = 1 - sat * (1 - f);
        return switch (i) {
            case 0 -> new DivineFxGeo.Rgba(1, t, p, 1);
            case 1 -> new DivineFxGeo.Rgba(q, 1, p, 1);
            case 2 -> new DivineFxGeo.Rgba(p, 1, t, 1);
            case 3 -> new DivineFxGeo.Rgba(p, q, 1, 1);
            case 4 -> new DivineFxGeo.Rgba(t, p, 1, 1);
            default -> new DivineFxGeo.Rgba(1, p, q, 1);
        };
    }

    /** Whether an angle lies on the arc that starts at {@code start} and spans {@code sweep}. */
    private static boolean within(double angle, double start, double sweep) {
        // Uses the same near-2π threshold as arc's closed-ring test, so a whole ring accepts every
        // angle.
        if (sweep >= Math.PI * 2 - 1e-4) {
            return true;
        }
        // Wraps the offset from start into [0, 2π) before comparing, so angles that have grown
        // without bound with time still test correctly.
        double d = ((angle - start) % (Math.PI * 2) + Math.PI * 2) % (Math.PI * 2);
        return d <= sweep;
    }
}
