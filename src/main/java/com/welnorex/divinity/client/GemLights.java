package com.welnorex.divinity.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Defers the translucent blend and glow layers of placed gems and draws them, farthest first,
 * after the block entities of the frame.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class GemLights {
	/** The most gems whose translucent layers are drawn in a frame; the nearest are kept. */
	private static final int MOST = 64;

	// Meshes are reused frame to frame; the pool only grows, to the most that were in use at once.
	private static final List<GemDraw.Mesh> POOL = new ArrayList<>();
	/**
	 * Filled by later() during block entity rendering and emptied by forget() after drawing or at
	 * the next frame's start.
	 */
	private static final List<Later> LATER = new ArrayList<>();
	private static int used;

	private GemLights() {
	}

	/** A deferred gem, with its squared distance from the camera for sorting. */
	private record Later(GemDraw.Mesh mesh, Matrix4f pose, float distance) {
	}

	/** A pooled mesh for this frame. */
	static GemDraw.Mesh mesh() {
		// The pool grows only when every mesh is already handed out this frame. used returns to 0
		// in forget().
		if (used == POOL.size()) POOL.add(new GemDraw.Mesh());
		return POOL.get(used++);
	}

	/** Queues a gem's translucent triangles to be drawn after the block entities. */
	static void later(GemDraw.Mesh mesh, Matrix4f pose) {
		// Nothing is queued during a shader pack's shadow pass.
		if (ShaderPackOverlay.shadowPass()) return;
		// The pose's translation is the gem's position relative to the camera.
		Vector3f at = pose.getTranslation(new Vector3f());
		// Squared distance is enough for ordering and avoids a square root.
		LATER.add(new Later(mesh, pose, at.lengthSquared()));
	}

	@SubscribeEvent
	public static void onRenderLevel(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES || LATER.isEmpty()) return;

		// Sorted by descending distance, so layers composite back to front and the nearest gems
		// end up last.
		LATER.sort((a, b) -> Float.compare(b.distance(), a.distance()));
		// For example, with 100 queued gems, from is 36 and indices 36..99 are drawn, which are
		// the 64 nearest.
		int from = Math.max(0, LATER.size() - MOST);
		MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
		for (int i = from; i < LATER.size(); i++) {
			Later later = LATER.get(i);
			later.mesh().drawRest(buffers, later.pose());
		}
		// Only our own batches are ended, not the whole shared buffer source.
		buffers.endBatch(GemDraw.Types.BLEND);
		buffers.endBatch(GemDraw.Types.GLOW);
		// Clearing here returns every pooled mesh for the next frame.
		forget();
	}

	@SubscribeEvent
	public static void onFrame(RenderFrameEvent.Pre event) {
		// Drops anything queued in a frame that never reached the drawing stage.
		forget();
	}

	private static void forget() {
		LATER.clear();
		used = 0;
	}
}
