package com.welnorex.divinity.client;

import com.welnorex.divinity.block.entity.DivineReactorBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;

/**
 * Draws the reactor heart through {@link ReactorHeartDraw}, turned so that it faces the reactor's nozzle.
 */
public final class DivineReactorRenderer implements BlockEntityRenderer<DivineReactorBlockEntity> {
    public DivineReactorRenderer(BlockEntityRendererProvider.Context context) {}

    /** Turns the heart's north-facing front onto the given face. */
    static Quaternionf nozzle(Direction face) {
        // Right-handed rotations of the heart's -Z front. For example, +90 degrees about X carries
        // -Z to +Y for UP, and -90 degrees about Y carries it to +X for EAST.
        return switch (face) {
            case UP -> new Quaternionf().rotationX((float) (Math.PI / 2));
            case DOWN -> new Quaternionf().rotationX((float) (-Math.PI / 2));
            case NORTH -> new Quaternionf();
            case SOUTH -> new Quaternionf().rotationY((float) Math.PI);
            case EAST -> new Quaternionf().rotationY((float) -(Math.PI / 2));
            case WEST -> new Quaternionf().rotationY((float) (Math.PI / 2));
        };
    }

    @Override
    public void render(DivineReactorBlockEntity reactor, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        float time = AnnihilatorVisuals.time();
        float k = Mth.lerp(partialTick, reactor.prevGlow, reactor.glow);

        // The cell spins faster the harder it burns; the step is clamped so a long gap between
        // renders does not jump the spin.
        float dt = Float.isNaN(reactor.spinTime) ? 0f : Mth.clamp(time - reactor.spinTime, 0f, 2f);
        reactor.spinTime = time;
        // Wrapping at a full turn keeps the float from losing precision. The rate runs from 0.02
        // idle to 0.32 at full glow.
        reactor.spin = (float) ((reactor.spin + dt * (0.02f + 0.30f * k)) % (Math.PI * 2));

        // De-phased by position so a row of reactors does not animate in lockstep.
        long p = reactor.getBlockPos().asLong();
        // The top 24 bits of the scrambled position over 2^24 give a value in [0, 1), scaled to
        // [0, 20).
        double phase = ((p * 0x9E3779B97F4A7C15L) >>> 40) / (double) (1 << 24) * 20.0;

        pose.pushPose();
        // Centre first, so the rotation pivots on the block centre.
        pose.translate(0.5F, 0.5F, 0.5F);
        pose.mulPose(nozzle(reactor.nozzle()));
        ReactorHeartDraw.draw(GemDraw.seconds(partialTick), phase, reactor.spin, k,
                pose, buffers);
        pose.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(DivineReactorBlockEntity reactor) {
        // Anything drawn up to 0.8 outside the block still counts as on screen.
        return new AABB(reactor.getBlockPos()).inflate(0.8);
    }

    @Override
    public int getViewDistance() {
        // Drawn out to 128 blocks.
        return 128;
    }
}
