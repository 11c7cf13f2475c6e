package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.VoidGuardianEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The Guardian's ward: the bond from the Guardian to its ward-knot, and from the knot
 * down to the seal on the surface.
 *
 * <p>While the Guardian stands near its anchor the bond runs chest to anchor to knot;
 * otherwise it runs chest to knot directly. The seal gets a violet sector facing the
 * anchor and two soft rings.</p>
 */
public final class OublietteWardFx {
    private static final DivineFxGeo.Rgba VIOLET = DivineFxGeo.Rgba.rgb(0xA66BFF, 1f);
    private static final DivineFxGeo.Rgba PALE   = DivineFxGeo.Rgba.rgb(0xF0E2FF, 1f);

    private OublietteWardFx() {}

    public static void render(VoidGuardianEntity guardian, float partialTick,
                              PoseStack pose, MultiBufferSource buffers) {
        Vec3 ward = guardian.getWard();
        // Nothing is drawn without a ward, or while the guardian is dead or invisible.
        if (ward == null || !guardian.isAlive() || guardian.isInvisible()) return;

        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        DivineFxGeo g = DivineFxGeo.inPose(buffers.getBuffer(DivinityRenderTypes.rays()),
                pose.last().pose(), camera.getLeftVector(), camera.getUpVector());

        Vec3 body = guardian.getPosition(partialTick);
        float tick = guardian.tickCount + partialTick;
        // Pulses between 0.6 and 1.0 with a period of about 70 ticks (2π / 0.09); every alpha
        // below is scaled by it.
        float breathe = 0.8f + 0.2f * Mth.sin(tick * 0.09f);

        Vec3 breast = new Vec3(0, guardian.getBbHeight() * 0.62, 0);
        // All points are taken relative to the guardian's interpolated position, like the breast
        // offset above.
        Vec3 anchor = guardian.getWardAnchor().subtract(body);
        Vec3 knot   = guardian.getWardKnot().subtract(body);
        Vec3 seal   = ward.subtract(body);

        // Near its anchor (judged flat, within 4 blocks) the bond chains through the anchor.
        boolean home = anchor.x * anchor.x + anchor.z * anchor.z < 16.0;

        if (home) {
            // Breast to anchor, anchor to knot.
            bond(g, breast, anchor, tick, 0.0f, breathe);
            bond(g, anchor, knot,   tick, 0.35f, breathe);
            g.flare(anchor, 0.9, PALE.alpha(0.45f * breathe));
        } else {
            // Away from the anchor: a single bond, breast to knot.
            bond(g, breast, knot, tick, 0.0f, breathe);
        }

        // The ward-knot over the seal: a violet cloud and a slow pale star.
        g.flare(knot, 3.2, VIOLET.alpha(0.22f * breathe));
        g.star(knot, 4.5, 0.22, tick * 0.015 + guardianPhase(guardian),
                PALE.alpha(0.35f * breathe));

        // The trunk from the knot down into the seal, and a spark travelling along it.
        float seen = breathe * nearFade(g.camera, knot, seal);
        g.streak(knot, seal, 0.35, 0.9, PALE.alpha(0.22f * seen), VIOLET.alpha(0.30f * seen));
        g.streak(knot, seal, 1.4, 2.6, VIOLET.alpha(0.08f * seen), VIOLET.alpha(0.10f * seen));
        // Stays in [0, 1) and wraps about every 83 ticks, so the spark restarts at the knot. It
        // dims to half alpha by the seal.
        float drift = (tick * 0.012f + guardianPhase(guardian)) % 1.0f;
        g.flare(knot.add(seal.subtract(knot).scale(drift)), 1.2,
                PALE.alpha(0.35f * seen * (1.0f - drift * 0.5f)));

        // A violet sector on the seal's surface, opening toward the anchor.
        Vec3 toward = new Vec3(anchor.x - seal.x, 0, anchor.z - seal.z);
        // If the seal lies straight below or above the anchor there is no flat direction, and
        // normalizing a zero vector would fail, so the sector and its streak are skipped.
        if (toward.lengthSqr() > 0.0001) {
            toward = toward.normalize();
            // The horizontal perpendicular to toward, rotated a quarter turn about the vertical.
            Vec3 side = new Vec3(-toward.z, 0, toward.x);
            float lock = 0.55f * breathe;
            // Two bands meet at radius 13.5: the inner one brightens outward and the outer one
            // fades out by 15.
            g.sector(seal.add(0, 0.04, 0), toward, side, 8.0, 13.5, Math.PI / 5, 18,
                    VIOLET.alpha(0f), VIOLET.alpha(lock));
            g.sector(seal.add(0, 0.04, 0), toward, side, 13.5, 15.0, Math.PI / 5, 18,
                    VIOLET.alpha(lock), VIOLET.alpha(0f));
            g.streak(seal.add(0, 0.04, 0).add(toward.scale(2.5)),
                    seal.add(0, 0.04, 0).add(toward.scale(9.0)),
                    0.25, 0.4, PALE.alpha(0.4f * breathe), VIOLET.alpha(0.3f * breathe));
        }

        // The seal itself: a low pale pool under a wide violet ring.
        g.softRing(seal.add(0, 0.04, 0), DivineFxGeo.UP, 4.0, 0.9,
                PALE.alpha(0.20f * breathe), 40);
        g.softRing(seal.add(0, 0.04, 0), DivineFxGeo.UP, 16.0, 1.6,
                VIOLET.alpha(0.12f * breathe), 64);

    }

    /** One bond: a violet band under a pale filament, with pale pulses travelling it. */
    private static void bond(DivineFxGeo g, Vec3 from, Vec3 to, float tick, float phase, float breathe) {
        // A bond that runs close to the camera fades out, and is skipped once almost invisible.
        breathe *= nearFade(g.camera, from, to);
        if (breathe <= 0.01f) return;
        g.streak(from, to, 0.7, 0.7, VIOLET.alpha(0.16f * breathe), VIOLET.alpha(0.16f * breathe));
        g.streak(from, to, 0.16, 0.16, PALE.alpha(0.6f * breathe), PALE.alpha(0.6f * breathe));
        double length = to.subtract(from).length();
        // One spark per 9 blocks, at least one. A 20-block bond gets 2 sparks, half a length
        // apart.
        int sparks = Math.max(1, (int) (length / 9.0));
        for (int i = 0; i < sparks; i++) {
            float t = ((tick * 0.02f + phase) + (float) i / sparks) % 1.0f;
            Vec3 p = from.add(to.subtract(from).scale(t));
            // sin(πt) is zero at both ends, so sparks appear and vanish at the endpoints rather
            // than popping.
            g.flare(p, 0.55, PALE.alpha(0.5f * breathe * Mth.sin((float) Math.PI * t)));
        }
    }

    /** Fades a segment out as the camera comes within a few blocks of its nearest point. */
    private static float nearFade(Vec3 cam, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double lengthSq = ab.lengthSqr();
        // A zero-length segment falls back to its start point, avoiding division by zero.
        double t = lengthSq < 1.0e-6 ? 0 : Mth.clamp(cam.subtract(a).dot(ab) / lengthSq, 0, 1);
        double nearest = cam.distanceTo(a.add(ab.scale(t)));
        // 0 within 1.5 blocks of the segment, rising linearly to 1 at 4.5 blocks.
        return Mth.clamp((float) ((nearest - 1.5) / 3.0), 0, 1);
    }

    private static float guardianPhase(VoidGuardianEntity guardian) {
        // One of seven phase steps from the entity id, so neighbouring guardians don't pulse in
        // step.
        return (guardian.getId() % 7) * 0.13f;
    }
}
