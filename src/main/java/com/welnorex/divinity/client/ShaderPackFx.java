package com.welnorex.divinity.client;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.system.MemoryUtil;

/**
 * While the shader pack overlay is active, meshes of registered effect render types are not drawn
 * when they are submitted. Their vertex data is copied aside together with the render state of the
 * moment, and replayed later in the frame with that same state restored.
 */
public final class ShaderPackFx {

    /** The most vertex data kept per frame; past it, meshes are left to draw normally. */
    private static final int MOST_BYTES = 48 * 1024 * 1024;

    /**
     * These are weak-keyed sets, so registering a render type does not keep it reachable. Every
     * access synchronizes on the set itself.
     */
    private static final Set<RenderType> EFFECTS =
            Collections.newSetFromMap(new WeakHashMap<>());
    /** The subset of EFFECTS replayed with a polygon offset. */
    private static final Set<RenderType> OVERLAYS =
            Collections.newSetFromMap(new WeakHashMap<>());

    private static boolean capturing;
    private static boolean replaying;
    /**
     * This is the number of bytes used in store, and it is also the offset of the next copy.
     */
    private static int bytes;

    private static final List<Kept> KEPT = new ArrayList<>();

    private record Kept(
            RenderType type, MeshData.DrawState state, int offset, int length,
            Matrix4f modelView, Matrix4f projection, VertexSorting sorting,
            float[] colour, int[] textures,
            float fogStart, float fogEnd, float[] fogColour, FogShape fogShape) {}

    private static ByteBuffer store;
    private static ByteBufferBuilder builder;

    private ShaderPackFx() {}

    /** Registers a render type whose meshes are captured and replayed. */
    public static <T extends RenderType> T effect(T type) {
        synchronized (EFFECTS) { EFFECTS.add(type); }
        return type;
    }

    /** Registers an effect that is replayed with a polygon offset, so it wins over coincident depth. */
    public static <T extends RenderType> T overlay(T type) {
        effect(type);
        synchronized (OVERLAYS) { OVERLAYS.add(type); }
        return type;
    }
    /** Nothing is captured during the shadow pass or while replaying. */
    static boolean capturingNow() { return capturing && !replaying && !ShaderPackOverlay.shadowPass(); }

    /** True for a render type registered through effect(). */
    static boolean isEffect(RenderType type) {
        synchronized (EFFECTS) { return EFFECTS.contains(type); }
    }

    /** True for a render type registered through overlay(). */
    private static boolean isOverlay(RenderType type) {
        synchronized (OVERLAYS) { return OVERLAYS.contains(type); }
    }

    /**
     * While capturing an effect type, a buffer from a separate immediate source whose batch is ended
     * by flushInOrder(); otherwise null. The caller writes to it and never closes it.
     */
    public static VertexConsumer inOrder(RenderType type) {
        if (!capturing || replaying || !isEffect(type) || ShaderPackOverlay.shadowPass()) return null;
        // The source is created on first use with a 256 KiB buffer and reused after that.
        if (ordered == null) ordered = MultiBufferSource.immediate(new ByteBufferBuilder(256 * 1024));
        orderedUsed = true;
        return ordered.getBuffer(type);
    }

    /** Ends the batch of the in-order source; harmless if nothing was written to it. */
    public static void flushInOrder() {
        if (orderedUsed && ordered != null) { orderedUsed = false; ordered.endBatch(); }
    }

    private static MultiBufferSource.BufferSource ordered;
    private static boolean orderedUsed;
    private static boolean dropping;

    /** Starts a frame: drops whatever was kept and captures if the overlay is active. */
    public static void begin() { forget(); capturing = ShaderPackOverlay.active(); }
    /** Stops capturing after flushing the in-order buffers; kept meshes stay for replay. */
    static void close() { flushInOrder(); capturing = false; }

    /** Drops everything kept; pending in-order meshes are closed without being drawn. */
    static void forget() {
        if (orderedUsed && ordered != null) {
            orderedUsed = false;
            // While dropping is set, intercept() closes every mesh this batch submits instead of
            // letting it draw.
            dropping = true;
            try { ordered.endBatch(); }
            finally { dropping = false; }
        }
        capturing = false;
        KEPT.clear();
        bytes = 0;
    }

    /**
     * Called when a mesh is about to be drawn. Returns true if the mesh was consumed here (kept for
     * replay or discarded), false if it should be drawn normally.
     */
    public static boolean intercept(RenderType type, MeshData meshData) {
        // Dropping is checked first, so discarded meshes are closed even when capturing is off or
        // the type is not an effect.
        if (dropping && meshData != null) { meshData.close(); return true; }
        if (!capturing || replaying || meshData == null || !isEffect(type)) return false;
        // During the shadow pass, effect meshes are closed and never drawn.
        if (ShaderPackOverlay.shadowPass()) { meshData.close(); return true; }
        VertexFormat format = meshData.drawState().format();
        // Replay rebuilds the mesh with the render type's own draw, so a mesh whose format does
        // not start with the type's format is drawn normally instead.
        if (!madeOf(format, type.format())) return false;
        ByteBuffer kept = meshData.vertexBuffer();
        int size = kept.remaining();
        // An empty mesh is closed and counts as consumed.
        if (size <= 0) { meshData.close(); return true; }
        // over the limit: let this mesh draw normally
        if (bytes + size > MOST_BYTES) {
            return false;
        }
        // The store is off-heap. It grows to at least double its size, never past MOST_BYTES. The
        // check above keeps bytes + size within that cap. For example, a 256 KiB store holding 200
        // KiB that gets a 100 KiB mesh grows to 512 KiB.
        if (store == null) store = MemoryUtil.memAlloc(Math.max(256 * 1024, size));
        else if (store.capacity() < bytes + size) {
            store = MemoryUtil.memRealloc(store,
                    Math.min(MOST_BYTES, Math.max(store.capacity() * 2, bytes + size)));
        }
        // memAddress honours the source's position, while memAddress0 is the start of store,
        // offset by bytes.
        MemoryUtil.memCopy(MemoryUtil.memAddress(kept), MemoryUtil.memAddress0(store) + bytes, size);
        int[] textures = new int[3];
        for (int i = 0; i < 3; i++) textures[i] = RenderSystem.getShaderTexture(i);
        // The matrices are copied and the colour arrays cloned because RenderSystem keeps changing
        // them before replay.
        KEPT.add(new Kept(type, meshData.drawState(), bytes, size,
                new Matrix4f(RenderSystem.getModelViewMatrix()),
                new Matrix4f(RenderSystem.getProjectionMatrix()),
                RenderSystem.getVertexSorting(),
                RenderSystem.getShaderColor().clone(),
                textures,
                RenderSystem.getShaderFogStart(), RenderSystem.getShaderFogEnd(),
                RenderSystem.getShaderFogColor().clone(), RenderSystem.getShaderFogShape()));
        bytes += size;
        // The mesh is closed only after its bytes are copied. Returning true tells the caller not
        // to draw it.
        meshData.close();
        return true;
    }

    /** True if the drawn format begins with every element of the render type's format, in order. */
    private static boolean madeOf(VertexFormat drawn, VertexFormat kind) {
        if (drawn == kind) return true;
        List<VertexFormatElement> have = drawn.getElements();
        List<VertexFormatElement> want = kind.getElements();
        // The drawn format may carry extra trailing elements. Only a shorter one is rejected.
        if (have.size() < want.size()) return false;
        for (int i = 0; i < want.size(); i++) {
            if (!have.get(i).equals(want.get(i))) return false;
        }
        return true;
    }

    /**
     * Draws every kept mesh with the render state it was captured under, then restores the state
     * that was current before.
     */
    static void replay() {
        flushInOrder(); // the in-order buffers go first
        capturing = false;
        if (KEPT.isEmpty()) return;

        // The current state is saved so the finally block can put it back after every kept mesh
        // has changed it.
        Matrix4f oldProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting oldSorting = RenderSystem.getVertexSorting();
        float[] oldColour = RenderSystem.getShaderColor().clone();
        int[] oldTextures = new int[3];
        for (int i = 0; i < 3; i++) oldTextures[i] = RenderSystem.getShaderTexture(i);
        float oldFogStart = RenderSystem.getShaderFogStart();
        float oldFogEnd = RenderSystem.getShaderFogEnd();
        float[] oldFogColour = RenderSystem.getShaderFogColor().clone();
        FogShape oldFogShape = RenderSystem.getShaderFogShape();

        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        // The push is matched by the pop in finally, which restores the model-view matrix even if
        // a draw throws.
        modelView.pushMatrix();
        // With replaying set, intercept() returns false, so type.draw() below draws the mesh
        // instead of capturing it again.
        replaying = true;
        try {
            if (builder == null) builder = new ByteBufferBuilder(262144);
            // Depth and colour writes are switched on explicitly rather than inherited from
            // whatever state is current at replay.
            RenderSystem.depthMask(true);
            RenderSystem.colorMask(true, true, true, true);
            for (Kept kept : KEPT) {
                modelView.set(kept.modelView());
                RenderSystem.applyModelViewMatrix();
                RenderSystem.setProjectionMatrix(kept.projection(), kept.sorting());
                RenderSystem.setShaderColor(kept.colour()[0], kept.colour()[1],
                        kept.colour()[2], kept.colour()[3]);
                for (int i = 0; i < 3; i++) {
                    RenderSystem.setShaderTexture(i, kept.textures()[i]);
                }
                RenderSystem.setShaderFogStart(kept.fogStart());
                RenderSystem.setShaderFogEnd(kept.fogEnd());
                float[] fog = kept.fogColour();
                // A fog colour with only three components is given alpha 1.
                RenderSystem.setShaderFogColor(fog[0], fog[1], fog[2], fog.length > 3 ? fog[3] : 1.0f);
                RenderSystem.setShaderFogShape(kept.fogShape());

                // The kept bytes are copied into a reserved region and built as one mesh. A null
                // result is skipped.
                long at = builder.reserve(kept.length());
                MemoryUtil.memCopy(MemoryUtil.memAddress0(store) + kept.offset(), at, kept.length());
                ByteBufferBuilder.Result result = builder.build();
                if (result == null) continue;
                MeshData mesh = new MeshData(result, kept.state());
                RenderType type = kept.type();

                // Sorted quads are re-sorted with the sorting captured at submit time.
                if (type.sortOnUpload() && type.mode() == VertexFormat.Mode.QUADS) {
                    mesh.sortQuads(builder, kept.sorting());
                }

                boolean overlay = isOverlay(type);
                if (overlay) {
                    RenderSystem.enablePolygonOffset();
                    RenderSystem.polygonOffset(-1.0f, -10.0f); // pull overlays towards the camera in depth
                }
                try { type.draw(mesh); }
                finally {
                    // The offset is reset even if the draw throws, so it never leaks into later
                    // draws.
                    if (overlay) { RenderSystem.polygonOffset(0.0f, 0.0f); RenderSystem.disablePolygonOffset(); }
                }
            }
        } finally {
            // KEPT is emptied even on failure. The store's memory stays allocated for the next
            // frame.
            replaying = false;
            KEPT.clear();
            bytes = 0;
            if (builder != null) builder.clear();
            modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(oldProjection, oldSorting);
            RenderSystem.setShaderColor(oldColour[0], oldColour[1], oldColour[2], oldColour[3]);
            RenderSystem.setShaderFogStart(oldFogStart);
            RenderSystem.setShaderFogEnd(oldFogEnd);
            RenderSystem.setShaderFogColor(oldFogColour[0], oldFogColour[1], oldFogColour[2],
                    oldFogColour.length > 3 ? oldFogColour[3] : 1.0f);
            RenderSystem.setShaderFogShape(oldFogShape);
            for (int i = 0; i < 3; i++) RenderSystem.setShaderTexture(i, oldTextures[i]);
        }
    }
}
