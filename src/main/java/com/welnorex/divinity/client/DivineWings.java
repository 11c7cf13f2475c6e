/*
 * Procedurally builds and paints the feathered wings behind an ascended body on every frame. draw
 * picks the stage's wing set, turns camera distance into a detail level and calls wing for each
 * pair on both sides. wing asks rig for the joint positions implied by the look's spread, beat,
 * vigor, tuck, lean and bank, lays out primary, secondary, scapular and covert feathers, orients
 * each one, then hands them to the gold, crystal or night painter before drawing bones and eyes.
 * Painters mesh a Vane grid and emit quads, streaks and flares to the pens. clearance reruns rig
 * at frozen beat phases to measure how far the bones reach past a plane.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.ascension.AscensionStage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static members and a private constructor; nothing is cached between calls.
 */
final class DivineWings {
    private static final DivineFxGeo.Rgba WHITE = DivineForms.WHITE;

    private DivineWings() {
    }

    /** Coloring family. Geometry is shared; materials, emission and the motes are not. */
    enum Style {
        /** Gold vanes on gold-metal bones. */
        GOLD,
        /** Creativity: crystal vanes on glass bones. */
        PRISM,
        /** True Deity: dark vanes tipped and rimmed with gold. */
        NIGHT
    }

    /**
     * One wing. {@code arm}, {@code forearm} and {@code hand} are the bone lengths. Rest angles (degrees)
     * are what the bones settle at when fully spread; {@code phase} offsets the beat so several wings
     * don't move in lock-step.
     */
    record Wing(
            double arm,
            double forearm,
            double hand,
            int primaries,
            int secondaries,
            int scapulars,
            double primaryLength,
            double secondaryLength,
            double rootX,
            double rootY,
            double rootZ,
            double elevation,
            double elbowRest,
            double wristRest,
            double sweep,
            double phase,
            Style style,
            boolean eyes) {
    }

    /** The wing pairs a stage wears; stages without their own set get the single gold pair. */
    static Wing[] wings(AscensionStage stage) {
        // A new array and new Wing records are built on every call. Array position is the pair
        // index used later for start stagger, layering angle, dihedral and feather seeds.
        return switch (stage) {
            // Four NIGHT pairs, each later one with shorter bones, a higher root (rootY 1.6, 3.6,
            // 6.0, 8.6), lower elevation, more sweep and a phase 0.55 further on, so the tiers
            // beat out of step. Only the first pair carries eyes.
            case TRUE_DEITY -> new Wing[]{
                    sized(new Wing(0.48, 0.60, 0.54, 12, 11, 3, 1.36, 0.88, 1.6, 1.6, 2.5,
                            74.0, -20.0, -44.0, 0.0, 0.00, Style.NIGHT, true), 1.40),
                    sized(new Wing(0.42, 0.52, 0.47, 11, 10, 3, 1.18, 0.76, 1.7, 3.6, 2.8,
                            42.0, -14.0, -32.0, 8.0, 0.55, Style.NIGHT, false), 1.36),
                    sized(new Wing(0.36, 0.44, 0.40, 10, 9, 2, 1.00, 0.64, 1.6, 6.0, 3.0,
                            10.0, -10.0, -24.0, 16.0, 1.10, Style.NIGHT, false), 1.30),
                    sized(new Wing(0.30, 0.36, 0.33, 9, 8, 2, 0.82, 0.52, 1.4, 8.6, 3.0,
                            -22.0, -8.0, -18.0, 22.0, 1.65, Style.NIGHT, false), 1.24)
            };
            // Two PRISM pairs: a large upper one and a smaller, lower-elevation one set higher on
            // the back and half a cycle later in the beat.
            case CREATIVITY -> new Wing[]{
                    sized(new Wing(0.40, 0.50, 0.44, 11, 10, 3, 1.10, 0.72, 1.6, 2.2, 2.4,
                            54.0, -16.0, -38.0, 2.0, 0.00, Style.PRISM, false), 1.28),
                    sized(new Wing(0.30, 0.36, 0.32, 9, 8, 2, 0.80, 0.52, 1.4, 6.8, 2.3,
                            -16.0, -10.0, -22.0, 10.0, 1.10, Style.PRISM, false), 1.12)
            };
            // Every stage other than TRUE_DEITY and CREATIVITY gets this single gold pair.
            default -> new Wing[]{
                    sized(new Wing(0.38, 0.46, 0.42, 10, 9, 3, 1.02, 0.68, 1.7, 2.6, 2.4,
                            48.0, -18.0, -38.0, 3.0, 0.00, Style.GOLD, false), 1.12)
            };
        };
    }

    /** A copy with every length scaled by {@code k}; angles, counts and the root stay. */
    private static Wing sized(Wing w, double k) {
        // Example: the first TRUE_DEITY wing's arm becomes 0.48 * 1.40 = 0.672 and its
        // primaryLength 1.36 * 1.40 = 1.904, while its root stays at (1.6, 1.6, 2.5).
        return new Wing(w.arm() * k, w.forearm() * k, w.hand() * k,
                w.primaries(), w.secondaries(), w.scapulars(),
                w.primaryLength() * k, w.secondaryLength() * k,
                w.rootX(), w.rootY(), w.rootZ(),
                w.elevation(), w.elbowRest(), w.wristRest(), w.sweep(), w.phase(),
                w.style(), w.eyes());
    }

    // ------------------------------------------------------------------------------------
    // Entry
    // ------------------------------------------------------------------------------------

    static void draw(
            DivineForms.Pens out,
            BodyFrame body,
            AscensionStage stage,
            DivineForms.Look look,
            float warp
    ) {
        // Spread is clamped before use. The guard returns when the wing is nearly folded, warp is
        // not positive, or the pens are light-only and the light pen is muted; && binds tighter
        // than ||, so that last test is one condition.
        float spread = Mth.clamp(look.spread(), 0.0F, 1.0F);
        if (spread <= 0.01F || warp <= 0.0F || out.lightOnly() && out.light().muted()) {
            return;
        }
        Wing[] set = wings(stage);
        // Less geometry the farther the camera is from the body.
        double distance = out.light().camera.subtract(body.at(0.0, 4.0, 0.0)).length();
        int detail = distance < 10.0 ? 2 : distance < 28.0 ? 1 : 0;
        for (int i = 0; i < set.length; i++) {
            // Later pairs start building a little after earlier ones.
            float local = Mth.clamp((warp - 0.12F * i) / (1.0F - 0.12F * (set.length - 1)), 0.0F, 1.0F);
            if (local <= 0.0F) {
                continue;
            }
            // side -1 and +1 mirror one Wing into a left and right wing.
            for (int side = -1; side <= 1; side += 2) {
                wing(out, body, set[i], side, look, spread, local, detail, i);
            }
        }
    }

    // ------------------------------------------------------------------------------------
    // Anatomy: angles, then points
    // ------------------------------------------------------------------------------------

    /** A wing's joint positions and the frame they were built in, shared by drawing and {@link #clearance}. */
    private record Rig(
            float s1, float s2, float s3, double up, double lag, float bodyLean, Vec3 back, Vec3 bodyBack,
            Vec3 e1, Vec3 e2, Vec3 dorsal, double a0, double a1, double a2, double scale,
            Vec3 root, Vec3 elbow, Vec3 wrist, Vec3 tip) {
    }

    /**
     * Compute one wing's joints. {@code beatU >= 0} freezes the beat at that fraction of the cycle;
     * a negative value takes the live beat phase.
     */
    private static Rig rig(BodyFrame body, Wing w, int side, DivineForms.Look look, float spread, int index, double beatU) {
        // Every look input except time is clamped to [0, 1] so angle blends cannot overshoot.
        float time = look.time();
        float vigor = Mth.clamp(look.vigor(), 0.0F, 1.0F);
        float tuck = Mth.clamp(look.tuck(), 0.0F, 1.0F);
        // Tuck scales flap down, so a fully tucked wing does not beat.
        float flap = Mth.clamp(look.flap(), 0.0F, 1.0F) * (1.0F - tuck);
        float awake = Mth.clamp(look.awakened(), 0.0F, 1.0F);

        // The shoulder, then the elbow and wrist, then the feather fan open one after another.
        float s1 = smoothstep(0.0F, 0.6F, spread);
        float s2 = smoothstep(0.25F, 0.85F, spread);
        float s3 = smoothstep(0.45F, 1.0F, spread);

        // Beat cycle: downstroke over the first 40%, upstroke over the rest.
        double phase = look.beat()
                + w.phase()
                + (look.seed() & 15) * 0.4;
        // The double modulo keeps u in [0, 1) for negative phases. For example, phase -1 gives
        // -0.159 % 1 = -0.159, and then (0.841) % 1 = 0.841. clearance passes b / 8 here to freeze
        // the cycle.
        double u = beatU >= 0.0 ? beatU : ((phase / (Math.PI * 2.0)) % 1.0 + 1.0) % 1.0;
        double stroke;
        double up;
        double lagSign;
        // During the downstroke, stroke runs cos from 1 to -1 and up stays 0. The upstroke starts
        // at -cos(0) = -1, so stroke is continuous at u = 0.40 and wraps back to 1 at u = 1. up
        // peaks at 1 mid-upstroke. lagSign is negative going down and positive, at 0.67 strength,
        // coming up.
        if (u < 0.40) {
            stroke = Math.cos(Math.PI * u / 0.40);
            up = 0.0;
            lagSign = -Math.sin(Math.PI * u / 0.40);
        } else {
            stroke = -Math.cos(Math.PI * (u - 0.40) / 0.60);
            up = Math.sin(Math.PI * (u - 0.40) / 0.60);
            lagSign = 0.67 * Math.sin(Math.PI * (u - 0.40) / 0.60);
        }
        // More vigor means a shallower stroke; a resting wing still breathes slightly.
        double amplitude = Math.toRadians(Mth.lerp(vigor, 24.0F, 7.0F) * (1.0F + 0.25F * awake));
        // Breathing is a plus or minus 3.5 degree sway scaled by s1, so a closed wing does not
        // sway.
        double breathe = Math.toRadians(3.5) * Math.sin(time * 0.07 + w.phase()) * s1;
        // flap cross-fades between the full beat and breathing, so a wing at rest keeps moving a
        // little.
        double beat = amplitude * stroke * flap + breathe * (1.0F - flap);
        up *= (double) flap;
        // Lag is normalised to the 24-degree maximum amplitude. At vigor 0 with no awakening it
        // reaches +0.20 rad on the downstroke and -0.134 rad on the upstroke. Feathers use it to
        // trail the bones.
        double lag = -0.20 * lagSign * flap * (amplitude / Math.toRadians(24.0));
        float bodyLean = Mth.clamp(look.lean(), 0.0F, 1.0F);

        // body.x scaled by side is the outward axis for this wing, and body.y is used as the down
        // direction.
        Vec3 out0 = body.x.normalize().scale(side);
        Vec3 bodyUp = body.up().normalize();
        Vec3 bodyBack = body.back().normalize();
        Vec3 bodyDown = body.y.normalize();
        // As lean goes from 0 to 1, the wing's "back" direction turns from the body's back toward
        // body down.
        Vec3 back = bodyBack.scale(1.0F - bodyLean).add(bodyDown.scale(bodyLean)).normalize();
        // Banking tilts the wings with the turn.
        double bankRad = Math.toRadians(11.0) * look.bank() * side;
        // The dihedral tilt exists only while leaning. It starts at 9 degrees and drops 3.5
        // degrees per pair, then adds the beat and 1.5 times the bank. When upright, the beat goes
        // into a0 instead, so lean moves the beat from the shoulder angle to this tilt.
        double dihedral = (Math.toRadians(9.0 - 3.5 * index) + beat + bankRad * 1.5) * bodyLean;
        Vec3 outward = out0.scale(Math.cos(dihedral)).add(bodyBack.scale(Math.sin(dihedral))).normalize();
        // While leaning, each later pair is swept 13 more degrees behind the one before it, so the
        // tiers layer instead of overlapping; tuck halves this.
        double layer = 13.0 * index * bodyLean * (1.0 - 0.5 * tuck);
        // Sweep is the sum of: the wing's own sweep (upright only), the layer offset, 78 degrees
        // while closed that falls to 0 at s1 = 1, 28 degrees of vigor and 52 degrees of tuck. For
        // the gold wing, upright, fully spread and calm, this is just 3 degrees.
        double sweep = Math.toRadians(
                w.sweep() * (1.0 - bodyLean)
                        + layer
                        + Mth.lerp(s1, 78.0F, 0.0F)
                        + 28.0F * vigor
                        + 52.0F * tuck);
        // e1 is the outward axis rotated toward the back by sweep. It is the zero-angle direction
        // of the wing plane.
        Vec3 e1 = outward.scale(Math.cos(sweep)).add(back.scale(Math.sin(sweep))).normalize();
        // e2 is body up tilted back by lean, then made perpendicular to e1 by removing its e1
        // component. This keeps (e1, e2) an orthonormal basis for dir.
        double lean = Math.toRadians(10.0 + 12.0 * vigor + 20.0 * tuck) * (1.0F - bodyLean);
        Vec3 e2raw = bodyUp.scale(Math.cos(lean)).add(bodyBack.scale(Math.sin(lean)));
        Vec3 e2 = e2raw.subtract(e1.scale(e2raw.dot(e1))).normalize();
        Vec3 normal = e1.cross(e2).normalize();
        // The plane normal flips between mirrored sides, so dorsal is chosen as whichever sign
        // points toward the body's back. All feather offsets and vane faces then stack the same
        // way on both wings.
        Vec3 dorsal = normal.dot(bodyBack) >= 0.0 ? normal : normal.scale(-1.0);

        // Joint angles in the (e1, e2) plane, each relative to the bone before it.
        double elevation = Mth.lerp(bodyLean, (float) w.elevation(), 6.0F);
        // Tuck blends the shoulder from its rest elevation toward -6 degrees.
        double rest = Math.toRadians(elevation) * (1.0 - tuck) + Math.toRadians(-6.0) * tuck;
        double bank = bankRad * (1.0F - bodyLean);
        // The shoulder angle swings from -82 degrees (hanging folded) to rest as s1 rises, plus
        // the upright beat and bank.
        double a0 = Mth.lerp(s1, (float) Math.toRadians(-82.0), (float) rest) + beat * (1.0F - bodyLean) + bank;
        // Vigor straightens the elbow by up to half and the wrist by up to 40 percent, and tuck
        // removes both rests; tuck also adds -10 degrees to the wrist.
        double elbowRest = w.elbowRest() * (1.0 - 0.5 * vigor) * (1.0 - tuck);
        double wristRest = w.wristRest() * (1.0 - 0.4 * vigor) * (1.0 - tuck) - 10.0 * tuck;
        // Folded, the elbow doubles back at -150 degrees and the wrist at +140. The upstroke bends
        // them a further 12 and 32 degrees, and the hand takes 35 percent of the beat. Example:
        // gold wing, fully open, calm, upright, no flap or bank gives a0 = 48, a1 = 30 and a2 = -8
        // degrees.
        double elbow = Mth.lerp(s2, (float) Math.toRadians(-150.0), (float) Math.toRadians(elbowRest))
                - Math.toRadians(12.0) * up;
        double wrist = Mth.lerp(s2, (float) Math.toRadians(140.0), (float) Math.toRadians(wristRest))
                - Math.toRadians(32.0) * up + beat * 0.35;
        // Each joint angle is relative to the bone before it, so the absolute angles accumulate.
        double a1 = a0 + elbow;
        double a2 = a1 + wrist;
        // A closed wing is drawn at 45 percent size, growing to full size as s1 reaches 1.
        double scale = 0.45 + 0.55 * s1;

        // rootX is mirrored by side. Y and Z are the same for both wings.
        Vec3 root = body.at(side * w.rootX(), w.rootY(), w.rootZ());
        // Each bone is laid along its absolute angle, then nudged backward a little (0.05, 0.08
        // and 0.06 times scale) so the joints curve away from the body.
        Vec3 elbowP = root.add(dir(e1, e2, a0).scale(w.arm() * scale)).add(back.scale(0.05 * scale));
        Vec3 wristP = elbowP.add(dir(e1, e2, a1).scale(w.forearm() * scale)).add(back.scale(0.08 * scale));
        Vec3 tipP = wristP.add(dir(e1, e2, a2).scale(w.hand() * scale)).add(back.scale(0.06 * scale));

        return new Rig(
                s1,
                s2,
                s3,
                up,
                lag,
                bodyLean,
                back,
                bodyBack,
                e1,
                e2,
                dorsal,
                a0,
                a1,
                a2,
                scale,
                root,
                elbowP,
                wristP,
                tipP);
    }

    /**
     * How far the wing bones reach past a plane through {@code center} along {@code normal}, over eight
     * samples of the beat. Points farther than {@code reach} from the axis count for less.
     */
    static double clearance(BodyFrame body, AscensionStage stage, DivineForms.Look look, float warp, Vec3 center, Vec3 normal, double reach) {
        // Same early exit as draw, but with no pen test, so the result does not depend on what is
        // being rendered.
        float spread = Mth.clamp(look.spread(), 0.0F, 1.0F);
        if (spread <= 0.01F || warp <= 0.0F) {
            return 0.0;
        }
        Wing[] set = wings(stage);
        double need = 0.0;
        // The margin is added to every sample, so even a bone exactly on the plane asks for 0.13
        // of clearance.
        double margin = 0.13;
        for (int i = 0; i < set.length; i++) {
            // Uses draw's stagger only to skip pairs that have not started yet. Started pairs are
            // measured at full size regardless of their build.
            float local = Mth.clamp((warp - 0.12F * i) / (1.0F - 0.12F * (set.length - 1)), 0.0F, 1.0F);
            if (local <= 0.0F) {
                continue;
            }
            for (int side = -1; side <= 1; side += 2) {
                // b / 8 samples u = 0 to 0.875: four phases fall in the downstroke (u < 0.40) and
                // four in the upstroke.
                for (int b = 0; b < 8; b++) {
                    Rig r = rig(body, set[i], side, look, spread, i, b / 8.0);
                    Vec3[] joints = {r.root(), r.elbow(), r.wrist(), r.tip()};
                    // j walks the three bones (root to elbow, elbow to wrist, wrist to tip),
                    // sampled at seven evenly spaced points each.
                    for (int j = 0; j < 3; j++) {
                        // Bones are straight, so a few fixed samples along each are enough.
                        for (int k = 0; k <= 6; k++) {
                            Vec3 p = lerp(joints[j], joints[j + 1], k / 6.0).subtract(center);
                            // along is the offset projected on normal. radial is the distance from
                            // the line through center along normal.
                            double along = p.dot(normal);
                            double radial = p.subtract(normal.scale(along)).length();
                            // Points beyond reach are discounted three to one. For example, along
                            // 0.5 with radial reach + 0.1 gives 0.5 + 0.13 - 0.3 = 0.33. need
                            // starts at 0, so the result is never negative.
                            need = Math.max(need, along + margin - 3.0 * Math.max(0.0, radial - reach));
                        }
                    }
                }
            }
        }
        return need;
    }

    /**
     * build is the staggered local value from draw. It fades the bones in over its first 40
     * percent, and the feathers from 0.15 to 1.
     */
    private static void wing(DivineForms.Pens pens, BodyFrame body, Wing w, int side, DivineForms.Look look,
            float spread, float build, int detail, int index) {
        float time = look.time();
        float awake = Mth.clamp(look.awakened(), 0.0F, 1.0F);
        // Twilight only affects NIGHT wings. It switches them to ash shading, drops feathers and
        // hides the eyes.
        boolean twilight = look.twilight() && w.style() == Style.NIGHT;
        // Passing -1 makes rig use the live beat phase rather than a frozen one.
        Rig r = rig(body, w, side, look, spread, index, -1.0);
        float s3 = r.s3();
        double up = r.up();
        double lag = r.lag();
        float bodyLean = r.bodyLean();
        Vec3 back = r.back();
        Vec3 bodyBack = r.bodyBack();
        Vec3 e1 = r.e1();
        Vec3 e2 = r.e2();
        Vec3 dorsal = r.dorsal();
        double a0 = r.a0();
        double a1 = r.a1();
        double a2 = r.a2();
        double scale = r.scale();
        Vec3 root = r.root();
        Vec3 elbowP = r.elbow();
        Vec3 wristP = r.wrist();
        Vec3 tipP = r.tip();
        // The upstroke closes the fan by up to 30 percent.
        float fan = s3 * (float) (1.0 - 0.3 * up);
        // Vanes twist 8 degrees about their shaft at rest and up to 63 degrees at the top of the
        // upstroke.
        double twist = Math.toRadians(55.0) * up + Math.toRadians(8.0);
        // At build 0.5, bones = 1 and feathers = 0.41: the skeleton is complete before the
        // feathers are halfway.
        float bones = Math.min(1.0F, build * 2.5F);
        float feathers = Mth.clamp((build - 0.15F) / 0.85F, 0.0F, 1.0F);
        // Lag bends feathers within the wing plane when upright and pushes them backward when
        // leaning.
        double bendIn = lag * (1.0F - bodyLean);
        Vec3 bendOut = bodyBack.scale(-lag * bodyLean * 0.8);
        List<Feather> list = new ArrayList<>();
        // Primaries fan out from the hand, tip to wrist.
        for (int k = 0; k < w.primaries(); k++) {
            // f runs from 0 at the tip feather to 1 at the wrist feather. Every wing returned by
            // wings has at least nine primaries, so the divisor is positive.
            double f = (double) k / (w.primaries() - 1);
            Feather fe = new Feather();
            fe.origin = lerp(tipP, wristP, f * 0.92);
            // Fan angles run from 6 degrees at the tip to 66 degrees at the wrist. Multiplying by
            // fan lays folded primaries along the hand bone.
            double theta = Math.toRadians(Mth.lerp((float) f, 6.0F, 66.0F)) * fan;
            double bend = bendIn * (1.0 - 0.6 * f);
            // Bending fades to 40 percent toward the wrist, so the outer primaries trail the most.
            fe.dir = dir(e1, e2, a2 - theta + bend).add(back.scale(0.05)).add(bendOut.scale(1.0 - 0.6 * f)).normalize();
            // A sine bump peaks at the middle feather. With 12 primaries, k = 0 gets 0.871, k = 5
            // gets 1.0 and k = 11 gets 0.825 of primaryLength, before the open and scale factors.
            fe.length = w.primaryLength()
                    * (0.8 + 0.2 * Math.sin(Math.PI * Math.min(1.0, (k + 1.5) / (w.primaries() + 1.0))))
                    * (0.35 + 0.65 * s3) * scale;
            fe.width = 0.44;
            // Tip primaries appear first: f = 0 shows at twice the feathers value, and the wrist
            // feather only starts once feathers passes 0.5.
            fe.shown = Mth.clamp((feathers - (float) f * 0.5F) / 0.5F, 0.0F, 1.0F);
            // Hue bands run 0 to 0.35 for primaries, 0.35 to 0.65 for secondaries and 0.7 to 0.8
            // for scapulars. The crystal painter feeds them into the prism colour.
            fe.hue = (float) f * 0.35F;
            fe.layer = 0;
            // Seeds are pair * 1000, plus a group offset (0, 100 or 200), plus k, plus 500 for the
            // right wing. Coverts add 7919 per row. This keeps per-feather timing distinct.
            fe.seed = index * 1000 + k + (side > 0 ? 500 : 0);
            fe.kind = Kind.PRIMARY;
            // Each feather sits 0.0035 further along dorsal than the previous one, counting
            // through all groups, so overlapping vanes are never coplanar.
            fe.origin = fe.origin.add(dorsal.scale(0.0035 * k));
            list.add(fe);
        }
        // Secondaries along the forearm; every other one is dropped at the lowest detail.
        for (int k = 0; k < w.secondaries(); k++) {
            // At detail 0 odd-numbered secondaries are dropped; other details keep all of them.
            if (detail != 0 || (k & 1) != 1) {
                double f = (double) k / (w.secondaries() - 1);
                Feather fe = new Feather();
                fe.origin = lerp(wristP, elbowP, f).add(dorsal.scale(0.0035 * (w.primaries() + k)));
                // Secondaries point 74 to 96 degrees behind the forearm when fanned. When closed
                // they keep a 13.5-degree offset instead of collapsing onto the bone.
                double theta = Math.toRadians(Mth.lerp((float) f, 74.0F, 96.0F)) * fan
                        + Math.toRadians(90.0) * (1.0F - fan) * 0.15;
                fe.dir = dir(e1, e2, a1 - theta + bendIn * 0.3).add(back.scale(0.06)).add(bendOut.scale(0.3))
                        .normalize();
                // Secondaries taper to 86 percent at the elbow end.
                fe.length = w.secondaryLength() * Mth.lerp((float) f, 1.0F, 0.86F) * (0.4 + 0.6 * s3) * scale;
                fe.width = 0.48;
                // Secondaries start appearing at feathers 0.4, wrist end first, and are all shown
                // by 1.0.
                fe.shown = Mth.clamp((feathers - 0.4F - (float) f * 0.3F) / 0.3F, 0.0F, 1.0F);
                fe.hue = 0.35F + (float) f * 0.3F;
                fe.layer = 0;
                fe.seed = index * 1000 + 100 + k + (side > 0 ? 500 : 0);
                fe.kind = Kind.SECONDARY;
                list.add(fe);
            }
        }
        // Scapulars along the upper arm.
        for (int k = 0; k < w.scapulars(); k++) {
            // The single-scapular case is guarded so it sits at f = 0 instead of dividing by zero.
            double f = w.scapulars() == 1 ? 0.0 : (double) k / (w.scapulars() - 1);
            Feather fe = new Feather();
            // Scapulars are placed 20 to 90 percent of the way from the elbow toward the root.
            fe.origin = lerp(elbowP, root, 0.2 + 0.7 * f)
                    .add(dorsal.scale(0.0035 * (w.primaries() + w.secondaries() + k)));
            // Scapulars angle 100 to 112 degrees behind the arm when fanned and 60 degrees when
            // folded, blended linearly by fan.
            fe.dir = dir(e1, e2, a0 - Math.toRadians(100.0 + 12.0 * f) * fan - Math.toRadians(60.0) * (1.0F - fan))
                    .add(back.scale(0.08)).normalize();
            fe.length = w.secondaryLength() * (0.72 - 0.18 * f) * (0.4 + 0.6 * s3) * scale;
            fe.width = 0.46;
            // Scapulars are the last group to appear: from feathers 0.7 to 1.
            fe.shown = Mth.clamp((feathers - 0.7F) / 0.3F, 0.0F, 1.0F);
            fe.hue = 0.7F + (float) f * 0.1F;
            fe.layer = 0;
            fe.seed = index * 1000 + 200 + k + (side > 0 ? 500 : 0);
            fe.kind = Kind.SCAPULAR;
            list.add(fe);
        }
        // Shorter covert rows laid over the flight feathers.
        if (detail >= 1) {
            // n is captured first so that coverts are built only from the flight feathers, not
            // from coverts appended in this same loop.
            int n = list.size();
            for (int c = 0; c < n; c++) {
                Feather base = list.get(c);
                // Detail 1 gives every other base feather one covert row. Detail 2 gives every
                // base feather two rows, at 48 and 28 percent of its length.
                if (detail != 1 || (c & 1) != 1) {
                    for (int row = 1; row <= (detail == 2 ? 2 : 1); row++) {
                        Feather fe = new Feather();
                        fe.origin = base.origin.add(dorsal.scale(0.03 * row));
                        fe.dir = base.dir;
                        fe.length = base.length * (row == 1 ? 0.48 : 0.28);
                        fe.width = base.width * 1.15;
                        fe.shown = base.shown;
                        fe.hue = base.hue + 0.05F * row;
                        fe.layer = row;
                        // The per-row offset keeps covert seeds distinct from their base feather's
                        // seed.
                        fe.seed = base.seed + 7919 * row;
                        fe.kind = Kind.COVERT;
                        list.add(fe);
                    }
                }
            }
        }
        for (Feather fe : list) {
            // Each feather's frame: the across axis is perpendicular to dorsal and the shaft, then
            // rolled toward dorsal by twist. Coverts roll only 40 percent. The recomputed dorsal
            // is flipped onto the wing's dorsal side.
            Vec3 across = dorsal.cross(fe.dir).normalize();
            double t = twist * (fe.layer == 0 ? 1.0 : 0.4);
            fe.side = across.scale(Math.cos(t)).add(dorsal.scale(Math.sin(t)));
            fe.dorsal = fe.dir.cross(fe.side).normalize();
            if (fe.dorsal.dot(dorsal) < 0.0) {
                fe.dorsal = fe.dorsal.scale(-1.0);
            }
        }
        // Opacity follows spread ^ 0.6, so a half-open wing is already at 0.66 of full strength.
        float alpha = look.strength() * (float) Math.pow(spread, 0.6);
        // In twilight, opacity flickers between 0.15 and 0.75, offset by side and pair.
        float flicker = twilight ? 0.45F + 0.3F * Mth.sin(time * 1.1F + side + index) : 1.0F;
        // Vane grids are 5 segments by 2 columns per half at detail 2, 3 by 1 at detail 1, and 2
        // by 1 at detail 0.
        int across = detail == 2 ? 2 : 1;
        int segments = detail == 2 ? 5 : detail == 1 ? 3 : 2;
        for (Feather fe : list) {
            float k = alpha * fe.shown * flicker;
            // Near-invisible feathers are skipped. Twilight also drops every feather whose seed is
            // a multiple of three.
            if (!(k <= 0.004F) && (!twilight || fe.seed % 3 != 0)) {
                switch (w.style()) {
                    case GOLD -> goldFeather(pens, fe, segments, across, detail, k, time, awake);
                    case PRISM -> crystalFeather(pens, fe, segments, across, detail, k, time, awake);
                    case NIGHT -> nightFeather(pens, fe, segments, across, detail, k, time, twilight, awake);
                }
            }
        }
        // Bones use the build-driven bones fade rather than the feather reveal, so they show
        // first.
        bones(pens, w.style(), root, elbowP, wristP, tipP, dorsal, alpha * bones * flicker, twilight, scale, time,
                look.seed() + index, awake, detail);
        // The eye sits just above the wrist, aligned with the forearm. Its opening is scaled by s3
        // and feathers and offset by side, so the two eyes blink separately.
        if (w.eyes() && !twilight) {
            float open = DivineForms.blink(time + 37.0F * side, look.seed() + side * 13) * s3 * feathers;
            Vec3 eyeU = dir(e1, e2, a1).normalize();
            Vec3 eyeW = dorsal.cross(eyeU).normalize().scale(-1.0);
            Vec3 at = wristP.add(dorsal.scale(0.05));
            // The ink eye is capped at opacity 1; the light pen gets the raw alpha.
            if (pens.ink() != null) {
                DivineForms.eyeInk(pens.ink(), at, eyeU, eyeW, 0.09, open, Math.min(1.0F, alpha), false);
            }
            if (!pens.light().muted()) {
                DivineForms.eye(pens.light(), at, eyeU, eyeW, 0.09, open, alpha, false);
            }
        }
    }

    // ------------------------------------------------------------------------------------
    // The anatomy
    // ------------------------------------------------------------------------------------

    /** A feather's vane as a grid: rows along the shaft, columns across it with the rachis in the middle. */
    private static final class Vane {
        /**
         * Grid positions, indexed [row along the shaft][column], with the rachis at column across.
         */
        final Vec3[][] p;
        /**
         * Per-vertex normals, each turned toward the feather's dorsal side.
         */
        final Vec3[][] n;
        /**
         * Shaft parameter of each row, 0 at the quill and 1 at the tip.
         */
        final double[] u;
        final int across;

        /**
         * Example: 5 segments and 2 columns per half give a 6 by 5 grid.
         */
        Vane(int segments, int across) {
            this.across = across;
            p = new Vec3[segments + 1][2 * across + 1];
            n = new Vec3[segments + 1][2 * across + 1];
            u = new double[segments + 1];
        }
    }

    /**
     * weight sets each painter's vane width. For a primary (width 0.44) with the gold weight of
     * 0.62 and length 1, half = 0.273.
     */
    private static Vane vane(Feather f, int segments, int across, double weight) {
        Vane s = new Vane(segments, across);
        double half = f.width * weight * f.length;
        // A slight arc up off the shaft line so the vane doesn't read flat.
        double rise = 0.035 * f.length;
        for (int i = 0; i <= segments; i++) {
            double u = (double) i / segments;
            s.u[i] = u;
            double w = half * profile(u);
            // The shaft arcs toward dorsal, peaking at 3.5 percent of the length mid-feather.
            Vec3 centre = f.origin.add(f.dir.scale(f.length * u)).add(f.dorsal.scale(rise * Math.sin(Math.PI * u)));
            for (int j = -across; j <= across; j++) {
                // a runs from 0 at the rachis to 1 at the outer columns.
                double a = (double) Math.abs(j) / across;
                // The vane is narrower on one side of the rachis than the other.
                double h = j >= 0 ? 0.38 : -0.62;
                // Edges droop below the dorsal surface by 12 percent of the width at the rim,
                // quadratically.
                s.p[i][j + across] = centre
                        .add(f.side.scale(h * w * a))
                        .subtract(f.dorsal.scale(0.12 * w * a * a));
            }
        }
        // Normals from neighbouring grid points, turned to face the feather's dorsal side.
        for (int i = 0; i <= segments; i++) {
            for (int j = 0; j <= 2 * across; j++) {
                // Central differences, clamped to one-sided differences on the grid border.
                Vec3 du = s.p[Math.min(segments, i + 1)][j].subtract(s.p[Math.max(0, i - 1)][j]);
                Vec3 dv = s.p[i][Math.min(2 * across, j + 1)].subtract(s.p[i][Math.max(0, j - 1)]);
                Vec3 nn = du.cross(dv);
                // A degenerate cross product (for example, where profile has pinched the tip)
                // falls back to the feather's dorsal.
                if (nn.lengthSqr() < 1.0e-12) {
                    nn = f.dorsal;
                }
                nn = nn.normalize();
                s.n[i][j] = nn.dot(f.dorsal) >= 0.0 ? nn : nn.scale(-1.0);
            }
        }
        return s;
    }

    /**
     * Builds a tapering ridge along the rachis column. Each row gives a top, left and right point.
     * From the second row on, two quads join the previous row: left to top, and top to right. The
     * radius falls to 25 percent at the tip.
     */
    private static void shaft(DivineFxGeo g, Feather f, Vane s, double radius, DivineFxGeo.Rgba albedo, DivineFxGeo.Material material) {
        if (g == null || g.muted()) {
            return;
        }
        int rachis = s.across;
        Vec3 pt = null;
        Vec3 pl = null;
        Vec3 pr = null;
        DivineFxGeo.Rgba kt = null;
        DivineFxGeo.Rgba kl = null;
        DivineFxGeo.Rgba kr = null;
        // Fixed side normals halfway between dorsal and plus or minus side, since both are unit
        // and perpendicular.
        Vec3 nl = f.dorsal.add(f.side).normalize();
        Vec3 nr = f.dorsal.subtract(f.side).normalize();
        for (int i = 0; i < s.u.length; i++) {
            double taper = radius * (1.0 - 0.75 * s.u[i]);
            Vec3 base = s.p[i][rachis];
            Vec3 top = base.add(f.dorsal.scale(taper));
            Vec3 l = base.add(f.side.scale(taper * 0.9));
            Vec3 r = base.subtract(f.side.scale(taper * 0.9));
            DivineFxGeo.Rgba ct = g.lit(top, f.dorsal, albedo, material);
            DivineFxGeo.Rgba cl = g.lit(l, nl, albedo, material);
            DivineFxGeo.Rgba cr = g.lit(r, nr, albedo, material);
            if (pt != null) {
                g.quad(pl, l, top, pt, kl, cl, ct, kt);
                g.quad(pt, top, r, pr, kt, ct, cr, kr);
            }
            pt = top;
            pl = l;
            pr = r;
            kt = ct;
            kl = cl;
            kr = cr;
        }
    }

    /**
     * For both outer columns, a thin strip hangs from the edge down by inset along -dorsal, lit as
     * facing away from the rachis.
     */
    private static void rim(DivineFxGeo g, Feather f, Vane s, double inset, DivineFxGeo.Rgba albedo, DivineFxGeo.Material material) {
        if (g == null || g.muted()) {
            return;
        }
        for (int edge : new int[]{0, 2 * s.across}) {
            // Each edge faces away from the rachis along the feather's side axis.
            Vec3 out = edge == 0 ? f.side.scale(-1.0) : f.side;
            for (int i = 0; i + 1 < s.u.length; i++) {
                Vec3 p0 = s.p[i][edge];
                Vec3 p1 = s.p[i + 1][edge];
                Vec3 p0i = p0.subtract(f.dorsal.scale(inset));
                Vec3 p1i = p1.subtract(f.dorsal.scale(inset));
                DivineFxGeo.Rgba ka = g.lit(p0, out, albedo, material);
                DivineFxGeo.Rgba kb = g.lit(p1, out, albedo, material);
                g.quad(p0, p1, p1i, p0i, ka, kb, kb, ka);
            }
        }
    }

    // ------------------------------------------------------------------------------------
    // Gold
    // ------------------------------------------------------------------------------------

    private static final DivineFxGeo.Rgba IVORY = DivineFxGeo.Rgba.rgb(0xFFEFC8, 1.0F);
    private static final DivineFxGeo.Rgba FEATHER_GOLD = DivineFxGeo.Rgba.rgb(0xFFC043, 1.0F);
    private static final DivineFxGeo.Rgba DEEP_GOLD = DivineFxGeo.Rgba.rgb(0xD9780F, 1.0F);
    private static final DivineFxGeo.Rgba SHAFT_GOLD = DivineFxGeo.Rgba.rgb(0xFFD878, 1.0F);
    private static final DivineFxGeo.Rgba GEM_SUN = DivineFxGeo.Rgba.rgb(0xFFF8E8, 1.0F);
    /**
     * Gem albedos: GEM_SUN is used on GOLD bones and GEM_NIGHT on NIGHT bones.
     */
    private static final DivineFxGeo.Rgba GEM_NIGHT = DivineFxGeo.Rgba.rgb(0x3A55FF, 1.0F);

    /** Soft sheen for the gold vanes. */
    private static final DivineFxGeo.Material GOLD_FEATHER = new DivineFxGeo.Material(0.62F, 0.50F, 0.6F, 18.0F, DivineFxGeo.Rgba.rgb(0xFFF0C8, 1.0F), 0.45F,
            DivineForms.GOLD);
    /** Polished metal for shafts, rims and bones. */
    private static final DivineFxGeo.Material METAL = new DivineFxGeo.Material(0.45F, 0.6F, 0.95F, 36.0F, DivineFxGeo.Rgba.rgb(0xFFF6E0, 1.0F), 0.3F,
            DivineForms.GOLD_PALE);
    /** Sharp highlights for the joint gems. */
    private static final DivineFxGeo.Material GEM = new DivineFxGeo.Material(0.55F, 0.5F, 1.0F, 60.0F, WHITE, 0.6F, WHITE);

    /**
     * The solid pass meshes the vane with per-vertex gold albedo and lighting. Flight feathers get
     * a metal shaft at detail 1 or higher and a rim at detail 2. The light pass draws edges, a
     * climbing spark and, on primaries, motes.
     */
    private static void goldFeather(DivineForms.Pens pens, Feather f, int segments, int across, int detail, float shown, float time, float awakened) {
        DivineFxGeo lit = pens.solid();
        DivineFxGeo glass = pens.light();
        // shown can exceed 1 through the alpha product, so the solid albedo is capped.
        float a = Math.min(1.0F, shown);
        Vane s = vane(f, segments, across, 0.62);

        if (lit != null && !lit.muted()) {
            for (int i = 0; i + 1 < s.u.length; i++) {
                for (int j = 0; j < 2 * across; j++) {
                    DivineFxGeo.Rgba c00 = goldAlbedo(s.u[i], j, across, f).alpha(a);
                    DivineFxGeo.Rgba c01 = goldAlbedo(s.u[i], j + 1, across, f).alpha(a);
                    DivineFxGeo.Rgba c10 = goldAlbedo(s.u[i + 1], j, across, f).alpha(a);
                    DivineFxGeo.Rgba c11 = goldAlbedo(s.u[i + 1], j + 1, across, f).alpha(a);
                    lit.quad(
                            s.p[i][j],
                            s.p[i + 1][j],
                            s.p[i + 1][j + 1],
                            s.p[i][j + 1],
                            lit.lit(s.p[i][j], s.n[i][j], c00, GOLD_FEATHER),
                            lit.lit(s.p[i + 1][j], s.n[i + 1][j], c10, GOLD_FEATHER),
                            lit.lit(s.p[i + 1][j + 1], s.n[i + 1][j + 1], c11, GOLD_FEATHER),
                            lit.lit(s.p[i][j + 1], s.n[i][j + 1], c01, GOLD_FEATHER));
                }
            }
            if (f.layer == 0 && detail >= 1) {
                // Metal rachis.
                shaft(lit, f, s, 0.008 * f.length + 0.003, SHAFT_GOLD.alpha(a), METAL);
            }
            if (detail == 2 && f.layer == 0) {
                // Thin rim along both vane edges.
                rim(lit, f, s, 0.007, FEATHER_GOLD.alpha(a), GOLD_FEATHER);
            }
        }
        if (glass != null && !glass.muted()) {
            if (f.layer == 0) {
                edges(glass, s, DivineForms.GOLD_PALE.alpha((0.10F + 0.20F * awakened) * shown));
            }
            // A live spark climbs the rachis.
            if (f.layer == 0) {
                // The spark completes a climb every 1 / 0.018, about 56, time units. Seeds offset
                // each feather, and the sine fade makes it vanish at both ends.
                double run = frac(time * 0.018 + f.seed * 0.137);
                Vec3 at = lerpGrid(s, run, across);
                glass.flare(at.add(f.dorsal.scale(0.010)), 0.035 + 0.030 * awakened, DivineForms.GOLD_PALE.alpha(0.60F * shown * (float) Math.sin(Math.PI * run)));
                if (f.kind == Kind.PRIMARY) {
                    motes(glass, f, s, time, DivineForms.GOLD_PALE, DivineForms.GOLD, shown * (0.7F + awakened));
                }
            }
        }
    }

    /**
     * side is 0 on the rachis and 1 on the outer columns. At the tip edge the mix is 0.85 + 0.15 =
     * 1, full FEATHER_GOLD. The smooth step then adds up to 55 percent DEEP_GOLD from u 0.72 on,
     * and coverts are pulled 35 percent back toward ivory.
     */
    private static DivineFxGeo.Rgba goldAlbedo(double u, int j, int across, Feather f) {
        // Ivory along the rachis, turning gold toward the vane edges and along u.
        double side = (double) Math.abs(j - across) / across;
        DivineFxGeo.Rgba c = IVORY.mix(FEATHER_GOLD, (float) Math.pow(side, 1.2) * 0.85F + 0.15F * (float) u);
        // Deeper gold toward the tip.
        c = c.mix(DEEP_GOLD, (float) (smooth(0.72, 1.0, u) * 0.55));
        if (f.kind == Kind.COVERT) {
            c = c.mix(IVORY, 0.35F);
        }
        return c;
    }

    // ------------------------------------------------------------------------------------
    // Crystal
    // ------------------------------------------------------------------------------------

    /** Glassy, strongly specular material for crystal vanes and bones. */
    private static final DivineFxGeo.Material CRYSTAL = new DivineFxGeo.Material(0.70F, 0.35F, 1.2F, 48.0F, WHITE, 0.9F, WHITE);

    /**
     * Crystal vanes use one fewer segment (at least 2) and a narrower 0.5 weight. The ink pass
     * draws each pane flat. The light pass adds edges, creases, a rachis streak and, on primaries,
     * a star and sometimes a floating shard.
     */
    private static void crystalFeather(DivineForms.Pens pens, Feather f, int segments, int across, int detail, float shown, float time, float awakened) {
        DivineFxGeo ink = pens.ink();
        DivineFxGeo glass = pens.light();
        Vane s = vane(f, Math.max(2, segments - 1), across, 0.5);

        // Each pane is flat-tinted by how squarely it faces the camera; grazing panes are more opaque.
        float a = Math.min(1.0F, shown);
        if (ink != null && !ink.muted()) {
            for (int i = 0; i + 1 < s.u.length; i++) {
                for (int j = 0; j < 2 * across; j++) {
                    Vec3 p0 = s.p[i][j];
                    Vec3 p1 = s.p[i + 1][j];
                    Vec3 p2 = s.p[i + 1][j + 1];
                    Vec3 p3 = s.p[i][j + 1];
                    // Face normal from two pane edges; degenerate panes are skipped before
                    // normalize.
                    Vec3 fn = p1.subtract(p0).cross(p3.subtract(p0));
                    if (fn.lengthSqr() < 1.0e-12) {
                        continue;
                    }
                    fn = fn.normalize();
                    Vec3 mid = p0.add(p2).scale(0.5);
                    Vec3 view = ink.camera.subtract(mid).normalize();
                    double facing = Math.abs(fn.dot(view));
                    // Example: a pane at facing 0.5 gives fresnel 0.25 and alpha a * (0.10 +
                    // 0.1375 + 0.12 * awakened).
                    float fresnel = (float) Math.pow(1.0 - facing, 2.0);
                    // Hue drifts with time, shifts with viewing angle and steps 0.09 per column,
                    // so neighbouring panes differ.
                    DivineFxGeo.Rgba hue = DivineForms.prism(f.hue + time * 0.004F + 0.45F * (float) facing + 0.09F * j, 0.85F);
                    DivineFxGeo.Rgba body = hue.mix(WHITE, 0.3F).alpha(a * (0.10F + 0.55F * fresnel + 0.12F * awakened));
                    DivineFxGeo.Rgba c = ink.lit(mid, fn, body, CRYSTAL);
                    ink.quad(p0, p1, p2, p3, c, c, c, c);
                }
            }
            if (f.layer == 0 && detail >= 1) {
                shaft(ink, f, s, 0.010 * f.length + 0.003, WHITE.alpha(0.55F * a), CRYSTAL);
            }
        }
        if (glass != null && !glass.muted()) {
            // Edge, crease and rachis highlights in a slowly shifting prism hue.
            DivineFxGeo.Rgba hue = DivineForms.prism(f.hue + time * 0.004F, 0.8F);
            edges(glass, s, hue.mix(WHITE, 0.2F).alpha((0.50F + 0.25F * awakened) * shown));
            creases(glass, s, hue.mix(WHITE, 0.4F).alpha(0.30F * shown));
            // Base and tip are the rachis column's first and last rows.
            Vec3 base = s.p[0][across];
            Vec3 tip = s.p[s.u.length - 1][across];
            glass.streak(base, tip, 0.008, 0.002, WHITE.alpha(0.50F * shown), hue.alpha(0.20F * shown));
            if (f.layer == 0 && f.kind == Kind.PRIMARY) {
                float twinkle = 0.55F + 0.45F * Mth.sin(time * 0.17F + f.seed);
                glass.star(tip, 0.060 + 0.040 * awakened, 0.007, time * 0.04 + f.seed, hue.mix(WHITE, 0.6F).alpha(0.80F * shown * twinkle));
                // Only primaries whose seed is a multiple of four get a shard, bobbing along
                // dorsal past the tip.
                if ((f.seed & 3) == 0) {
                    shard(pens, tip.add(f.dir.scale(0.12)).add(f.dorsal.scale(0.05 * Math.sin(time * 0.05 + f.seed))), 0.05, time * 0.03 + f.seed, hue, shown);
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------
    // Night
    // ------------------------------------------------------------------------------------

    /** Dull material for ashen twilight wings. */
    private static final DivineFxGeo.Material ASHEN = new DivineFxGeo.Material(0.50F, 0.45F, 0.10F, 8.0F, WHITE, 0.2F, DivineForms.ASH);

    /**
     * Each quad takes one path: ash-shaded solid in twilight; gold metal in the tip zone; cosmos
     * shading when that pen exists and is unmuted; flat ink only when there is no cosmos pen at
     * all. A muted cosmos pen draws nothing for those quads.
     */
    private static void nightFeather(DivineForms.Pens pens, Feather f, int segments, int across, int detail, float shown, float time, boolean ash, float awakened) {
        DivineFxGeo lit = pens.solid();
        DivineFxGeo glass = pens.cosmos();
        DivineFxGeo ink = pens.ink();
        DivineFxGeo light = pens.light();
        float a = Math.min(1.0F, shown);
        Vane s = vane(f, segments, across, 0.6);
        // Where the gold tip begins along the feather; primaries carry a longer one.
        double goldFrom = f.kind == Kind.PRIMARY ? 0.86 : 0.92;
        for (int i = 0; i + 1 < s.u.length; i++) {
            // Compared at the quad's far row, so any quad that reaches past goldFrom is part of
            // the gold tip.
            boolean edgeLight = !ash && s.u[i + 1] > goldFrom;
            for (int j = 0; j < 2 * across; j++) {
                Vec3 p0 = s.p[i][j];
                Vec3 p1 = s.p[i + 1][j];
                Vec3 p2 = s.p[i + 1][j + 1];
                Vec3 p3 = s.p[i][j + 1];
                if (ash) {
                    if (lit != null && !lit.muted()) {
                        DivineFxGeo.Rgba ashen = DivineForms.ASH.mix(DivineForms.INK_NIGHT, 0.40F).alpha(a);
                        lit.quad(
                                p0,
                                p1,
                                p2,
                                p3,
                                lit.lit(p0, s.n[i][j], ashen, ASHEN),
                                lit.lit(p1, s.n[i + 1][j], ashen, ASHEN),
                                lit.lit(p2, s.n[i + 1][j + 1], ashen, ASHEN),
                                lit.lit(p3, s.n[i][j + 1], ashen, ASHEN));
                    }
                } else if (edgeLight) {
                    if (lit != null && !lit.muted()) {
                        DivineFxGeo.Rgba gold = DivineForms.GOLD_BODY.alpha(a);
                        lit.quad(
                                p0,
                                p1,
                                p2,
                                p3,
                                lit.lit(p0, s.n[i][j], gold, METAL),
                                lit.lit(p1, s.n[i + 1][j], gold, METAL),
                                lit.lit(p2, s.n[i + 1][j + 1], gold, METAL),
                                lit.lit(p3, s.n[i][j + 1], gold, METAL));
                    }
                } else if (glass != null && !glass.muted()) {
                    glass.quad(
                            p0,
                            p1,
                            p2,
                            p3,
                            space(glass, p0, s.n[i][j], a, awakened),
                            space(glass, p1, s.n[i + 1][j], a, awakened),
                            space(glass, p2, s.n[i + 1][j + 1], a, awakened),
                            space(glass, p3, s.n[i][j + 1], a, awakened));
                } else if (glass == null && ink != null && !ink.muted()) {
                    // Without a cosmos pen the vane is painted flat in ink.
                    DivineFxGeo.Rgba night = DivineForms.INK_NIGHT.alpha(0.85F * a);
                    ink.quad(p0, p1, p2, p3, night, night, night, night);
                }
            }
        }
        // Twilight wings get neither shaft nor rim.
        if (!ash && lit != null && !lit.muted()) {
            if (f.layer == 0 && detail >= 1) {
                shaft(lit, f, s, 0.007 * f.length + 0.002, DivineForms.TD_GOLD.alpha(a), METAL);
            }
            // Rims go on every feather at detail 2, on flight feathers only at detail 1, and on
            // none at detail 0; && binds before ||.
            if (detail == 2 || f.layer == 0 && detail == 1) {
                // Gold rim around the vane.
                rim(lit, f, s, 0.009, DivineForms.GOLD_BODY.alpha(a), METAL);
            }
        }
        if (light != null && !light.muted()) {
            DivineFxGeo.Rgba rimLight = ash ? DivineForms.ASH : DivineForms.COSMIC;
            edges(light, s, rimLight.alpha((f.layer == 0 ? 0.28F : 0.12F) * (1.0F + awakened) * shown));
            // Twilight stops after the dim edge pass, so ash wings get no tip flares or motes.
            if (ash) {
                return;
            }
            if (f.layer == 0) {
                Vec3 tip = s.p[s.u.length - 1][across];
                // Tip flares only on even seeds, about half the flight feathers.
                if ((f.seed & 1) == 0) {
                    light.flare(tip, 0.04 + 0.03 * awakened, DivineForms.TD_GOLD.alpha(0.45F * shown));
                }
                if (f.kind == Kind.PRIMARY) {
                    motes(light, f, s, time, DivineForms.STARLIGHT, DivineForms.COSMIC, shown * (0.5F + awakened));
                }
            }
        }
    }

    /** Bluish-white shading for the cosmos pass, brighter with sunlight, at grazing angles and when awakened. */
    private static DivineFxGeo.Rgba space(DivineFxGeo g, Vec3 p, Vec3 n, float a, float awakened) {
        // Example: a face turned straight to the camera, unlit by the sun and not awakened, gives
        // b = 0.62 and colour (0.570, 0.589, 0.62). The maximum is b = 1.42, with each channel
        // clamped to 1.
        Vec3 view = g.camera.subtract(p).normalize();
        double facing = Math.abs(n.dot(view));
        // The sunlit face is brighter.
        float lightK = (float) Math.max(0.0, (n.dot(view) >= 0.0 ? n : n.scale(-1.0)).dot(g.sun));
        float rim = (float) Math.pow(1.0 - facing, 3.0);
        float b = 0.62F + 0.22F * lightK + 0.38F * rim + 0.20F * awakened;
        return new DivineFxGeo.Rgba(Math.min(1.0F, b * 0.92F), Math.min(1.0F, b * 0.95F), Math.min(1.0F, b), a);
    }

    // ------------------------------------------------------------------------------------
    // Bones and gems
    // ------------------------------------------------------------------------------------

    private static void bones(
            DivineForms.Pens out,
            Style style,
            Vec3 root,
            Vec3 elbow,
            Vec3 wrist,
            Vec3 tip,
            Vec3 dorsal,
            float a,
            boolean ash,
            double scale,
            float time,
            int seed,
            float awakened,
            int detail
    ) {
        // The skeleton is three tapered tubes. At scale 1, the radii run 0.045, 0.036, 0.027 and
        // 0.0054 from root to tip, with gems at the elbow and wrist spinning in opposite
        // directions.
        if (a <= 0.004F) {
            return;
        }
        float ka = Math.min(1.0F, a);
        DivineFxGeo.Rgba edge = switch (style) {
            case PRISM -> WHITE;
            case NIGHT -> ash ? DivineForms.ASH : DivineForms.TD_GOLD;
            default -> DivineForms.GOLD_PALE;
        };
        double r0 = 0.045 * scale;
        // Tubes use 7 sides at detail 2 and 5 otherwise.
        int sides = detail == 2 ? 7 : 5;

        // Crystal bones go to the ink pen as translucent glass; the other styles use the solid
        // pen.
        if (style == Style.PRISM) {
            DivineFxGeo ink = out.ink();
            if (ink != null && !ink.muted()) {
                DivineFxGeo.Rgba glass = DivineForms.PEARL.alpha(0.45F * ka);
                tube(ink, root, elbow, r0, r0 * 0.8, sides, glass, CRYSTAL);
                tube(ink, elbow, wrist, r0 * 0.8, r0 * 0.6, sides, glass, CRYSTAL);
                tube(ink, wrist, tip, r0 * 0.6, r0 * 0.12, sides, glass, CRYSTAL);
                gem(ink, elbow, r0 * 1.5, dorsal, time * 0.02, DivineForms.prism(time * 0.004F, 0.5F).alpha(0.60F * ka), CRYSTAL);
                gem(ink, wrist, r0 * 1.8, dorsal, -time * 0.02, DivineForms.prism(time * 0.004F + 0.4F, 0.5F).alpha(0.60F * ka), CRYSTAL);
            }
        } else {
            DivineFxGeo lit = out.solid();
            if (lit != null && !lit.muted()) {
                DivineFxGeo.Rgba metal = (ash ? DivineForms.ASH : style == Style.NIGHT ? DivineForms.TD_GOLD : SHAFT_GOLD).alpha(ka);
                DivineFxGeo.Material mat = ash ? ASHEN : METAL;
                double r1 = r0 * 0.8;
                double r2 = r0 * 0.6;
                double r3 = r0 * 0.12;
                tube(lit, root, elbow, r0, r1, sides, metal, mat);
                tube(lit, elbow, wrist, r1, r2, sides, metal, mat);
                tube(lit, wrist, tip, r2, r3, sides, metal, mat);

                // Twilight bones are bare ash metal, without gems.
                if (!ash) {
                    DivineFxGeo.Rgba stone = (style == Style.NIGHT ? GEM_NIGHT : GEM_SUN).alpha(ka);
                    gem(lit, elbow, r0 * 1.5, dorsal, time * 0.02, stone, GEM);
                    gem(lit, wrist, r0 * 1.8, dorsal, -time * 0.02, stone, GEM);
                }
            }
        }

        DivineFxGeo glass = out.light();
        if (glass != null && !glass.muted()) {
            // Glow streaks follow each bone, with the hand streak fading to zero at the tip.
            glass.streak(root, elbow, 0.05 * scale, 0.04 * scale, edge.alpha(0.22F * a), edge.alpha(0.22F * a));
            glass.streak(elbow, wrist, 0.04 * scale, 0.03 * scale, edge.alpha(0.22F * a), edge.alpha(0.22F * a));
            glass.streak(wrist, tip, 0.03 * scale, 0.004, edge.alpha(0.30F * a), edge.alpha(0.0F));
            // Twilight stops before the joint flares and runes.
            if (ash) {
                return;
            }
            DivineFxGeo.Rgba gemLight = style == Style.NIGHT ? DivineForms.COSMIC : style == Style.PRISM ? DivineForms.prism(time * 0.004F, 0.5F) : DivineForms.GOLD_PALE;
            // Joint flares pulse between 0.4 and 1, timed per pair by seed.
            float pulse = 0.7F + 0.3F * Mth.sin(time * 0.12F + seed);
            glass.flare(wrist, (0.09 + 0.05 * awakened) * scale, gemLight.alpha((0.50F + 0.30F * awakened) * a * pulse));
            glass.flare(elbow, (0.06 + 0.04 * awakened) * scale, gemLight.alpha((0.40F + 0.30F * awakened) * a * pulse));
            // Runes along the arm bones.
            if (detail >= 1) {
                runes(glass, root, elbow, wrist, dorsal, scale, time, seed, edge, a, awakened);
            }
        }
    }

    /** A tapered tube between two points. */
    private static void tube(DivineFxGeo g, Vec3 a, Vec3 b, double ra, double rb, int sides, DivineFxGeo.Rgba albedo, DivineFxGeo.Material material) {
        // Zero-length axes are skipped because they have no usable basis.
        Vec3 axis = b.subtract(a);
        if (axis.lengthSqr() < 1.0e-10) {
            return;
        }
        Vec3[] basis = DivineFxGeo.basis(axis);
        Vec3 prevA = null;
        Vec3 prevB = null;
        Vec3 prevN = null;
        // The loop runs to i = sides, so the last quad closes back to the first ring point at 2
        // pi. Each quad uses the previous and current normals, giving smooth per-vertex shading
        // around the tube.
        for (int i = 0; i <= sides; i++) {
            double t = Math.PI * 2.0 * i / sides;
            Vec3 n = basis[0].scale(Math.cos(t)).add(basis[1].scale(Math.sin(t)));
            Vec3 pa = a.add(n.scale(ra));
            Vec3 pb = b.add(n.scale(rb));
            if (prevA != null) {
                g.quad(
                        prevA,
                        prevB,
                        pb,
                        pa,
                        g.lit(prevA, prevN, albedo, material),
                        g.lit(prevB, prevN, albedo, material),
                        g.lit(pb, n, albedo, material),
                        g.lit(pa, n, albedo, material));
            }
            prevA = pa;
            prevB = pb;
            prevN = n;
        }
    }

    /** Double-pyramid gem with a square girdle, spun about its axis. */
    private static void gem(DivineFxGeo g, Vec3 c, double r, Vec3 axis, double spin, DivineFxGeo.Rgba albedo, DivineFxGeo.Material material) {
        // Apexes sit 1.3 r along the axis; four girdle points spaced 90 degrees are rotated by
        // spin. This gives eight triangles, each with its normal flipped to point away from the
        // centre.
        Vec3[] basis = DivineFxGeo.basis(axis);
        Vec3 up = axis.normalize();
        Vec3 top = c.add(up.scale(r * 1.3));
        Vec3 bottom = c.subtract(up.scale(r * 1.3));
        Vec3[] ring = new Vec3[4];
        for (int i = 0; i < 4; i++) {
            double t = spin + Math.PI / 2.0 * i;
            ring[i] = c.add(basis[0].scale(Math.cos(t) * r)).add(basis[1].scale(Math.sin(t) * r));
        }
        for (int i = 0; i < 4; i++) {
            Vec3 p = ring[i];
            Vec3 q = ring[(i + 1) % 4];
            for (Vec3 apex : new Vec3[]{top, bottom}) {
                Vec3 n = p.subtract(apex).cross(q.subtract(apex)).normalize();
                if (n.dot(p.add(q).scale(0.5).subtract(c)) < 0.0) {
                    n = n.scale(-1.0);
                }
                DivineFxGeo.Rgba k = g.lit(p.add(q).add(apex).scale(1.0 / 3.0), n, albedo, material);
                g.tri(apex, p, q, k, k, k);
            }
        }
    }

    /** Single-stroke glyphs spaced along the upper arm and forearm. */
    private static void runes(DivineFxGeo g, Vec3 root, Vec3 elbow, Vec3 wrist, Vec3 dorsal, double scale, float time, int seed, DivineFxGeo.Rgba k, float a,
            float awakened) {
        // Glyphs are spaced along the combined length of the upper arm and forearm.
        double len1 = elbow.subtract(root).length();
        double len2 = wrist.subtract(elbow).length();
        double total = len1 + len2;
        // At least three slots. Example: total 1.0 at scale 1 gives 6 slots, and glyphs sit at 1/6
        // through 5/6, never on the root or wrist themselves.
        int count = Math.max(3, (int) (total / (0.16 * scale)));
        for (int i = 1; i < count; i++) {
            double d = total * i / count;
            Vec3 at;
            Vec3 along;
            if (d < len1) {
                at = lerp(root, elbow, d / len1);
                along = elbow.subtract(root).normalize();
            } else {
                at = lerp(elbow, wrist, (d - len1) / len2);
                along = wrist.subtract(elbow).normalize();
            }
            Vec3 across = dorsal.cross(along).normalize();
            Vec3 c = at.add(dorsal.scale(0.05 * scale));
            // A wave crawls along the bone: the glyphs light in sequence.
            float wave = 0.5F + 0.5F * Mth.sin(time * 0.10F - i * 0.7F + seed);
            float alpha = (0.25F + 0.45F * wave + 0.30F * awakened) * a;
            double r = 0.028 * scale;
            // floorMod keeps the glyph index in range even for negative seeds.
            int shape = Math.floorMod(seed * 7 + i * 3, GLYPHS.length);
            for (double[] stroke : GLYPHS[shape]) {
                Vec3 p = c.add(along.scale(stroke[0] * r)).add(across.scale(stroke[1] * r));
                Vec3 q = c.add(along.scale(stroke[2] * r)).add(across.scale(stroke[3] * r));
                g.streak(p, q, 0.006 * scale, 0.006 * scale, k.alpha(alpha), k.alpha(alpha));
            }
        }
    }

    /** Single-stroke glyphs in [-1,1]^2, each stroke {au, av, bu, bv}. */
    private static final double[][][] GLYPHS = {
            {{-1, -1, 1, -1}, {0, -1, 0, 1}, {-1, 1, 1, 0.4}},
            {{-1, 1, 0, -1}, {0, -1, 1, 1}, {-0.5, 0.2, 0.5, 0.2}},
            {{-1, 0, 1, 0}, {-0.4, -1, -0.4, 1}, {0.5, -0.7, 0.5, 0.7}},
            {{-1, -1, 1, 1}, {-1, 1, 1, -1}, {0, -1, 0, -0.3}},
            {{-1, -0.6, 1, -0.6}, {-1, 0.6, 1, 0.6}, {0, -0.6, 0, 0.6}},
            {{-0.8, -1, -0.8, 1}, {-0.8, 0, 0.9, -0.9}, {-0.8, 0, 0.9, 0.9}}
    };

    /** Bright motes drifting out from a feather tip. */
    private static void motes(DivineFxGeo g, Feather f, Vane s, float time, DivineFxGeo.Rgba core, DivineFxGeo.Rgba glow, float k) {
        // Two motes half a cycle apart drift out of the tip: forward, rising quadratically along
        // dorsal, and wobbling sideways. They shrink to half size and turn from core to glow
        // colour as they age, fading in and out with the sine.
        if (k <= 0.01F) {
            return;
        }
        Vec3 tip = s.p[s.u.length - 1][s.across];
        for (int m = 0; m < 2; m++) {
            double age = frac(time * 0.011 + f.seed * 0.173 + m * 0.5);
            Vec3 drift = f.dir.scale(0.12 * age).add(f.dorsal.scale(0.25 * age * age)).add(f.side.scale(0.06 * Math.sin(time * 0.07 + f.seed + m)));
            float fade = (float) Math.sin(Math.PI * age);
            g.flare(tip.add(drift), 0.025 * (1.0 - 0.5 * age), core.mix(glow, (float) age).alpha(0.55F * k * fade));
        }
    }

    /**
     * The shard's axis tilts with spin, and the gem spins 1.7 times faster. It is drawn solid in
     * ink with a soft flare on the light pen.
     */
    private static void shard(DivineForms.Pens pens, Vec3 c, double r, double spin, DivineFxGeo.Rgba hue, float k) {
        DivineFxGeo ink = pens.ink();
        Vec3 axis = new Vec3(Math.cos(spin), 0.6, Math.sin(spin)).normalize();
        if (ink != null && !ink.muted()) {
            gem(ink, c, r, axis, spin * 1.7, hue.mix(WHITE, 0.5F).alpha(0.50F * Math.min(1.0F, k)), CRYSTAL);
        }
        DivineFxGeo glass = pens.light();
        if (glass != null && !glass.muted()) {
            glass.flare(c, r * 1.6, hue.alpha(0.30F * k));
        }
    }

    /** The two outer edges, as a streak the full length of the vane. */
    private static void edges(DivineFxGeo g, Vane s, DivineFxGeo.Rgba k) {
        // Columns 0 and 2 * across are the vane's outer edges.
        if (k.a() <= 0.003F) {
            return;
        }
        int last = 2 * s.across;
        for (int i = 0; i + 1 < s.u.length; i++) {
            g.streak(s.p[i][0], s.p[i + 1][0], 0.006, 0.006, k, k);
            g.streak(s.p[i][last], s.p[i + 1][last], 0.006, 0.006, k, k);
        }
    }

    /** Streaks along the two columns next to the rachis. */
    private static void creases(DivineFxGeo g, Vane s, DivineFxGeo.Rgba k) {
        // Creases need at least two columns per half; with one, columns across plus or minus 1
        // would be the edges themselves.
        if (k.a() <= 0.003F || s.across < 2) {
            return;
        }
        for (int j : new int[]{s.across - 1, s.across + 1}) {
            for (int i = 0; i + 1 < s.u.length; i++) {
                g.streak(s.p[i][j], s.p[i + 1][j], 0.004, 0.004, k, k);
            }
        }
    }

    /**
     * Maps t in [0, 1] onto the rachis column. The row is clamped so t = 1 lands on the tip.
     * Example: 6 rows at t = 0.5 give f = 2.5, halfway between rows 2 and 3.
     */
    private static Vec3 lerpGrid(Vane s, double t, int across) {
        double f = t * (s.u.length - 1);
        int i = Math.min(s.u.length - 2, (int) f);
        return lerp(s.p[i][across], s.p[i + 1][across], f - i);
    }

    /** Vane width along the feather: narrow at the quill, full by u 0.18, tapering after u 0.55. */
    private static double profile(double u) {
        // Example: u = 0 gives 0.30; u from 0.18 to 0.55 gives 1; u = 0.775 gives 0.866; u = 1
        // hits the 0.06 floor.
        double base = Math.min(1.0, u / 0.18);
        double tip = Math.sqrt(Math.max(0.0, 1.0 - Math.pow(Math.max(0.0, (u - 0.55) / 0.45), 2.0)));
        return (0.30 + 0.70 * base) * Math.max(0.06, tip);
    }

    /**
     * Angle 0 gives e1 and 90 degrees gives e2. The result is unit length when the basis is
     * orthonormal, as rig builds it.
     */
    private static Vec3 dir(Vec3 e1, Vec3 e2, double angle) {
        return e1.scale(Math.cos(angle)).add(e2.scale(Math.sin(angle)));
    }

    private static Vec3 lerp(Vec3 a, Vec3 b, double t) {
        return a.add(b.subtract(a).scale(t));
    }

    private static double frac(double x) {
        return x - Math.floor(x);
    }

    /**
     * Clamped cubic ease (3t^2 - 2t^3), used for the gold tip shading in double precision.
     */
    private static double smooth(double e0, double e1, double x) {
        double t = Mth.clamp((x - e0) / (e1 - e0), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Float version of the same ease, used for rig's staggered opening.
     */
    private static float smoothstep(float edge0, float edge1, float x) {
        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /** Which group a feather belongs to; the callers treat the groups differently. */
    private enum Kind {
        /**
         * PRIMARY feathers get sparks, motes, stars and shards and a longer night gold tip. COVERT
         * feathers are lightened in the gold albedo.
         */
        PRIMARY,
        SECONDARY,
        SCAPULAR,
        COVERT
    }

    /** One feather, ready to turn into a vane. */
    private static final class Feather {
        /**
         * Quill position. The vane runs from here along dir for length.
         */
        Vec3 origin;
        Vec3 dir;
        double length;
        /**
         * Width is a fraction of length, not an absolute size.
         */
        double width;
        /**
         * side and dorsal are filled in only after all feathers have been created, in the
         * orientation pass of wing.
         */
        Vec3 side;
        Vec3 dorsal;
        /**
         * Reveal factor in [0, 1], multiplied into opacity when painting.
         */
        float shown;
        float hue;
        /**
         * 0 for flight feathers and scapulars, 1 or 2 for covert rows. Only layer 0 gets shafts,
         * full twist and the brighter edges.
         */
        int layer;
        int seed;
        Kind kind;
    }

}
