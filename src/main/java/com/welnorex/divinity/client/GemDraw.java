package com.welnorex.divinity.client;

import com.welnorex.divinity.block.gem.GemShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws a {@link GemShape.Kind gem} for both places it appears — placed as a block entity and
 * rendered as an item. One shape routine feeds both; what differs is the mesh it fills and how
 * that mesh is drawn.
 *
 * <p>The solid walls are drawn opaque; the translucent blend and glow layers use render types
 * wrapped by {@link ShaderPackFx}.
 */
final class GemDraw {
	private GemDraw() {
	}

	/** The render types a gem draws with: solid walls, a translucent blend and an additive glow. */
	static final class Types extends RenderType {
		/** The solid walls of the shape. */
		static final RenderType FACETS = ShaderPackFx.effect(create("divinity_gem_facets", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLES, 4096, false, false, CompositeState.builder().setShaderState(POSITION_COLOR_SHADER).setTransparencyState(NO_TRANSPARENCY).setDepthTestState(LEQUAL_DEPTH_TEST).setCullState(NO_CULL).setLightmapState(NO_LIGHTMAP).setOverlayState(NO_OVERLAY).setWriteMaskState(COLOR_DEPTH_WRITE).createCompositeState(false)));

		/** The body's own soft gradient — see {@link GemShape.Sink#blend}. */
		static final RenderType BLEND = ShaderPackFx.effect(create("divinity_gem_blend", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLES, 16384, false, false, CompositeState.builder().setShaderState(POSITION_COLOR_SHADER).setTransparencyState(TRANSLUCENT_TRANSPARENCY).setDepthTestState(LEQUAL_DEPTH_TEST).setCullState(NO_CULL).setLightmapState(NO_LIGHTMAP).setOverlayState(NO_OVERLAY).setWriteMaskState(COLOR_WRITE).createCompositeState(false)));

		/** Additive glow; writes colour only, not depth. */
		static final RenderType GLOW = ShaderPackFx.effect(create("divinity_gem_glow", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLES, 1 << 16, false, false, CompositeState.builder().setShaderState(POSITION_COLOR_SHADER).setTransparencyState(LIGHTNING_TRANSPARENCY).setDepthTestState(LEQUAL_DEPTH_TEST).setCullState(NO_CULL).setLightmapState(NO_LIGHTMAP).setOverlayState(NO_OVERLAY).setWriteMaskState(COLOR_WRITE).createCompositeState(false)));

		private Types(String name, com.mojang.blaze3d.vertex.VertexFormat format, com.mojang.blaze3d.vertex.VertexFormat.Mode mode, int size,
					  boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
			super(name, format, mode, size, crumbling, sort, setup, clear);
		}
	}

	/** A gem's triangles, kept so they can be drawn later or again. */
	static final class Mesh {
		/**
		 * Each wall triangle takes 12 floats: three xyz corners, then one rgb colour. There is
		 * room for 128 triangles before the first growth.
		 */
		float[] walls = new float[12 * 128];
		int wallCount;
		/**
		 * Each translucent triangle takes 22 floats: three corners of xyz plus rgba (7 floats
		 * each), then a kind tag at offset 21 (1 for blend, 2 for glow).
		 */
		float[] rest = new float[22 * 1024];
		int restCount;

		/**
		 * Only the counts are reset, so the arrays and their grown capacity are reused on the next
		 * build.
		 */
		void clear() {
			wallCount = 0;
			restCount = 0;
		}

		void wall(float[] a, float[] b, float[] c, float r, float g, float bl) {
			// The array doubles before a write would overflow it. For example, the 129th wall
			// needs 1548 floats, so 1536 grows to 3072.
			if ((wallCount + 1) * 12 > walls.length) {
				walls = Arrays.copyOf(walls, walls.length * 2);
			}
			int o = wallCount++ * 12;
			walls[o] = a[0]; walls[o + 1] = a[1]; walls[o + 2] = a[2];
			walls[o + 3] = b[0]; walls[o + 4] = b[1]; walls[o + 5] = b[2];
			walls[o + 6] = c[0]; walls[o + 7] = c[1]; walls[o + 8] = c[2];
			walls[o + 9] = r; walls[o + 10] = g; walls[o + 11] = bl;
		}

		void rest(float[] a, float[] ca, float[] b, float[] cb, float[] c, float[] cc, float kind) {
			if ((restCount + 1) * 22 > rest.length) {
				rest = Arrays.copyOf(rest, rest.length * 2);
			}
			int o = restCount++ * 22;
			put(o, a, ca);
			put(o + 7, b, cb);
			put(o + 14, c, cc);
			rest[o + 21] = kind;
		}

		private void put(int o, float[] p, float[] c) {
			rest[o] = p[0]; rest[o + 1] = p[1]; rest[o + 2] = p[2];
			rest[o + 3] = c[0]; rest[o + 4] = c[1]; rest[o + 5] = c[2]; rest[o + 6] = c[3];
		}

		/**
		 * Walls are always written with alpha 1.
		 */
		void drawWalls(VertexConsumer out, Matrix4f m) {
			for (int t = 0; t < wallCount; t++) {
				int o = t * 12;
				for (int v = 0; v < 3; v++) {
					out.addVertex(m, walls[o + v * 3], walls[o + v * 3 + 1], walls[o + v * 3 + 2])
							.setColor(walls[o + 9], walls[o + 10], walls[o + 11], 1f);
				}
			}
		}

		/**
		 * A buffer is fetched only when the kind changes from one triangle to the next. Tag 1
		 * selects BLEND and any other tag selects GLOW, and triangles keep the order they were
		 * emitted in.
		 */
		void drawRest(MultiBufferSource buffers, Matrix4f m) {
			VertexConsumer out = null;
			float kindNow = 0f;
			for (int t = 0; t < restCount; t++) {
				int o = t * 22;
				if (out == null || rest[o + 21] != kindNow) {
					kindNow = rest[o + 21];
					out = buffers.getBuffer(kindNow == 1f ? Types.BLEND : Types.GLOW);
				}
				for (int v = 0; v < 3; v++) {
					int q = o + v * 7;
					out.addVertex(m, rest[q], rest[q + 1], rest[q + 2])
							.setColor(rest[q + 3], rest[q + 4], rest[q + 5], rest[q + 6]);
				}
			}
		}
	}

	/**
	 * Shared by every uncached item draw. Its contents hold only until the next build into it, so
	 * it is drawn immediately after it is filled.
	 */
	private static final Mesh SCRATCH = new Mesh();

	/**
	 * One cached mesh per kind for item rendering, together with the time and view it was built
	 * for. While neither changes, the cached triangles are drawn instead of being regenerated;
	 * otherwise the gem is built into {@link #SCRATCH}.
	 */
	private static final Mesh[] SLOT = new Mesh[GemShape.Kind.values().length];
	private static final double[] SLOT_SECONDS = new double[GemShape.Kind.values().length];
	private static final float[][] SLOT_VIEW = new float[GemShape.Kind.values().length][];

	private static Mesh make(Mesh mesh, GemShape.Kind kind, double seconds, double turn, GemShape.View view) {
		mesh.clear();
		GemShape.draw(kind, seconds, turn, view, new GemShape.Sink() {
			@Override
			public void solid(float[] a, float[] b, float[] c, float r, float g, float bl) {
				mesh.wall(a, b, c, r, g, bl);
			}

			@Override
			public void blend(float[] a, float[] ca, float[] b, float[] cb, float[] c, float[] cc) {
				mesh.rest(a, ca, b, cb, c, cc, 1f);
			}

			@Override
			public void glow(float[] a, float[] ca, float[] b, float[] cb, float[] c, float[] cc) {
				mesh.rest(a, ca, b, cb, c, cc, 2f);
			}
		});
		return mesh;
	}

	/** The gem drawn as an item stack. */
	static void drawItem(GemShape.Kind kind, double seconds, float reach, PoseStack pose, MultiBufferSource buffers) {
		GemShape.View view = viewOf(pose.last().pose());
		view.reach = reach;
		Matrix4f m = pose.last().pose();
		Mesh mesh;
		// Only orthographic views (no eye position) with reach below 0.5 are cached. A perspective
		// view depends on where the eye is, so it is rebuilt on every draw.
		if (view.eyePos == null && reach < 0.5f) {
			int k = kind.ordinal();
			// The cache key is eye, up and reach. Arrays.equals compares them exactly, so any
			// change rebuilds the mesh. Right is left out because it follows from eye and up.
			float[] key = {view.eye[0], view.eye[1], view.eye[2], view.up[0], view.up[1], view.up[2], reach};
			if (SLOT[k] == null || SLOT_SECONDS[k] != seconds || !Arrays.equals(SLOT_VIEW[k], key)) {
				// An existing slot's arrays are refilled rather than replaced.
				SLOT[k] = make(SLOT[k] == null ? new Mesh() : SLOT[k], kind, seconds, 0, view);
				SLOT_SECONDS[k] = seconds;
				SLOT_VIEW[k] = key;
			}
			mesh = SLOT[k];
		} else {
			mesh = make(SCRATCH, kind, seconds, 0, view);
		}
		mesh.drawWalls(buffers.getBuffer(Types.FACETS), m);
		mesh.drawRest(buffers, m);
	}

	/**
	 * The gem placed in the world. {@code floor} is the ground's height in the shape's own units;
	 * {@code ground} marks which cells around the block have solid ground below.
	 */
	static void drawPlaced(GemShape.Kind kind, double seconds, PoseStack pose, double turn, @Nullable float[] gaze, float floor, @Nullable boolean[] ground) {
		GemShape.View view = viewOf(pose.last().pose());
		view.reach = 1f;
		view.gaze = gaze;
		view.floor = floor;
		view.ground = ground;
		// The matrix is copied because GemLights keeps it past this call, after popPose.
		Matrix4f m = new Matrix4f(pose.last().pose());
		// The mesh comes from GemLights' pool, so it stays intact until the deferred draw later in
		// the frame. SCRATCH would be overwritten by the next gem.
		Mesh mesh = make(GemLights.mesh(), kind, seconds, turn, view);

		// The walls are drawn right away; the translucent layers are deferred to GemLights.
		BufferBuilder direct = Tesselator.getInstance()
				.begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
		mesh.drawWalls(direct, m);
		MeshData walls = direct.build();
		// build returns null when no vertices were written.
		if (walls != null) Types.FACETS.draw(walls);

		GemLights.later(mesh, m);
	}

	/** The camera direction, up and right vectors, read out of the model view and pose matrices. */
	static GemShape.View viewOf(Matrix4f pose) {
		// toEye maps the shape's frame into view space. Its inverse maps view-space directions
		// back, so view +Z becomes the direction toward the viewer in shape units.
		Matrix4f toEye = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose);
		Matrix4f back = new Matrix4f(toEye).invert();
		Vector3f eye = back.transformDirection(new Vector3f(0, 0, 1));
		Vector3f up = back.transformDirection(new Vector3f(0, 1, 0));
		GemShape.View view = new GemShape.View();
		// A singular or degenerate matrix yields no usable direction; the default view is returned
		// unchanged.
		if (!Float.isFinite(eye.x) || eye.lengthSquared() < 1.0e-12f) return view;
		eye.normalize();
		view.look(eye.x, eye.y, eye.z);

		// A perspective projection has an eye position; recover it in the shape's frame.
		if (RenderSystem.getProjectionMatrix().m23() != 0f) {
			Vector3f at = back.transformPosition(new Vector3f(0, 0, 0));
			if (Float.isFinite(at.x) && Float.isFinite(at.y) && Float.isFinite(at.z)) {
				view.eyePos = new float[]{at.x, at.y, at.z};
			}
		}

		// This removes the part of up that lies along eye, leaving up perpendicular to it. When
		// the two are nearly parallel, view.up and view.right keep their defaults.
		float along = up.dot(eye);
		up.sub(eye.x * along, eye.y * along, eye.z * along);
		if (up.lengthSquared() > 1.0e-10f) {
			up.normalize();
			// A projection that flips Y flips the screen's up as well.
			if (RenderSystem.getProjectionMatrix().m11() < 0f) up.negate();
			Vector3f right = new Vector3f(up).cross(eye);
			view.up[0] = up.x; view.up[1] = up.y; view.up[2] = up.z;
			view.right[0] = right.x; view.right[1] = right.y; view.right[2] = right.z;
		}
		return view;
	}

	/**
	 * The shape's clock in seconds: world time when a level is loaded, otherwise wall-clock time.
	 * Both wrap once a day (1,728,000 ticks).
	 */
	static double seconds(float partialTick) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level != null) {
			// 1,728,000 ticks / 20 = 86,400 seconds, one day. The millisecond branch wraps at the
			// same period. Wrapping keeps the double small.
			return (mc.level.getGameTime() % 1728000L + partialTick) / 20d;
		}
		return (Util.getMillis() % (24L * 60 * 60 * 1000)) / 1000d;
	}
}
