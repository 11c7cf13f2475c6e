package com.welnorex.divinity.client;

import com.welnorex.divinity.block.gem.GemBlockEntity;
import com.welnorex.divinity.block.gem.GemShape;
import com.welnorex.divinity.compat.sable.SableCompat;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The gem placed in the world. See {@link GemShape} for the shape itself.
 */
public final class GemRenderer implements BlockEntityRenderer<GemBlockEntity> {
	public GemRenderer(BlockEntityRendererProvider.Context context) {
	}

	/** How far away a player can be for a light gem to look at them. */
	private static final double WATCHES = 32.0;

	@Override
	public void render(GemBlockEntity gem, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
		GemShape.Kind kind = gem.kind();
		double seconds = GemDraw.seconds(partialTick);
		long p = gem.getBlockPos().asLong();
		// A per-position offset of up to 20 seconds, so neighbouring gems are out of step.
		double turn = (((p * -7046029254386353131L) >>> 40) / 16_777_216.0) * 20;

		float scale = kind.placed();
		float[] gaze = kind == GemShape.Kind.LIGHT ? gaze(gem, seconds) : null;
		float bob = GemShape.bob(seconds + turn) * scale;

		pose.pushPose();
		// The bob shifts the whole gem, so the floor passed below moves by the same amount.
		pose.translate(0.5f, kind.centreY() + bob, 0.5f);
		pose.scale(scale, scale, scale);
		boolean[] ground = kind == GemShape.Kind.DARKNESS ? ground(gem) : null;
		// This is the block's bottom expressed in shape units. For example, centreY 0.5, bob 0 and
		// scale 0.5 give −1.
		GemDraw.drawPlaced(kind, seconds, pose, turn, gaze, -(kind.centreY() + bob) / scale, ground);
		pose.popPose();
	}

	/**
	 * Which cells of a 9×9 area centred under the gem have a near-full-height collision shape in
	 * the layer below it. Measured at most once per game tick and cached on the block entity.
	 */
	private static boolean[] ground(GemBlockEntity gem) {
		Level level = gem.getLevel();
		if (level == null) return null;
		long now = level.getGameTime();
		// The cached array is returned when it was already measured this game tick.
		if (gem.ground != null && gem.groundAt == now) return gem.ground;

		final int span = 9;
		final int mid = span / 2;
		boolean[] ground = gem.ground != null ? gem.ground : new boolean[span * span];
		BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
		BlockPos base = gem.getBlockPos();
		for (int iz = 0; iz < span; iz++) {
			for (int ix = 0; ix < span; ix++) {
				// Cells are indexed ix + iz × 9 over the layer one block down; cell (4, 4) lies
				// directly below the gem.
				at.set(base.getX() + ix - mid, base.getY() - 1, base.getZ() + iz - mid);
				VoxelShape shape = level.getBlockState(at).getCollisionShape(level, at);
				ground[ix + iz * span] = !shape.isEmpty() && shape.max(Direction.Axis.Y) >= 0.99;
			}
		}
		gem.ground = ground;
		gem.groundAt = now;
		return ground;
	}

	/**
	 * Where a light gem looks, as a unit vector: toward the nearest player's eyes within
	 * {@link #WATCHES} blocks, otherwise slowly around the horizon. The stored direction eases
	 * toward the target over time.
	 */
	private static float[] gaze(GemBlockEntity gem, double seconds) {
		Minecraft minecraft = Minecraft.getInstance();
		Vec3 middle = Vec3.atBottomCenterOf(gem.getBlockPos()).add(0.0, GemShape.Kind.LIGHT.centreY(), 0.0);
		float[] target = null;
		if (minecraft.level != null) {
			Player player = minecraft.level.getNearestPlayer(middle.x, middle.y, middle.z, WATCHES, false);
			if (player != null) {
				// The player's eye position is brought into the gem's own frame before comparing.
				Vec3 to = SableCompat.toPlot(minecraft.level, middle, player.getEyePosition()).subtract(middle);
				// 1.0e-4 squared is 0.01 blocks. A player that close gives no direction, so the
				// horizon sweep is used.
				if (to.lengthSqr() > 1.0e-4) {
					to = to.normalize();
					target = new float[]{(float) to.x, (float) to.y, (float) to.z};
				}
			}
		}
		if (target == null) {
			double a = seconds * 0.15;
			// The sweep turns at 0.15 rad/s, about 42 seconds per circle, tilted slightly upward
			// before normalising.
			target = new float[]{(float) Math.cos(a), 0.15f, (float) Math.sin(a)};
			float l = (float) Math.sqrt(target[0] * target[0] + target[1] * target[1] + target[2] * target[2]);
			target[0] /= l; target[1] /= l; target[2] /= l;
		}
		if (gem.gaze == null) {
			// The first call snaps straight to the target without easing.
			gem.gaze = target.clone();
			gem.gazeAt = seconds;
			return gem.gaze;
		}

		// Exponential easing toward the target, with the time step capped at a quarter second.
		double dt = Math.max(0.0, Math.min(0.25, seconds - gem.gazeAt));
		gem.gazeAt = seconds;
		// k = 1 − e^(−3·dt). One tick (0.05 s) gives about 0.139, and the 0.25 s cap gives about
		// 0.528.
		float k = (float) (1.0 - Math.exp(-dt * 3.0));
		float[] g = gem.gaze;
		for (int i = 0; i < 3; i++) g[i] += (target[i] - g[i]) * k;
		float l = (float) Math.sqrt(g[0] * g[0] + g[1] * g[1] + g[2] * g[2]);
		// When easing toward an almost opposite target nearly cancels the vector, it snaps to the
		// target instead.
		if (l < 1.0e-4f) {
			gem.gaze = target.clone();
			return gem.gaze;
		}
		g[0] /= l; g[1] /= l; g[2] /= l;
		return gem.gaze;
	}

	/** A box around the gem's centre, sized by its placed scale. */
	@Override
	public AABB getRenderBoundingBox(GemBlockEntity gem) {
		GemShape.Kind kind = gem.kind();
		// The box extends 1.15 × the placed scale in every direction from the gem's centre, not
		// counting bob.
		double reach = kind.placed() * 1.15;
		Vec3 middle = Vec3.atBottomCenterOf(gem.getBlockPos()).add(0.0, kind.centreY(), 0.0);

		return new AABB(middle, middle).inflate(reach);
	}

	public int getViewDistance() {
		// Placed gems are drawn up to 160 blocks away.
		return 160;
	}

	@Override
	public boolean shouldRenderOffScreen(GemBlockEntity gem) {
		// The gem is drawn even when its render bounding box is outside the view frustum.
		return true;
	}
}
