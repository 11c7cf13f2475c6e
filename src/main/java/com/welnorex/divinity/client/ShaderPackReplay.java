package com.welnorex.divinity.client;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Captures draws of render types that write colour but no depth, together with the render state they
 * were drawn with, and draws them again later in one batch.
 */
public final class ShaderPackReplay {
    /**
     * One kept draw. offset and length locate its vertex bytes in store. The matrices and arrays
     * are copies, so later changes to the live render state leave them unchanged.
     */
    private record Kept(RenderType type, MeshData.DrawState state, int offset, int length,
                        Matrix4f modelView, Matrix4f projection, VertexSorting sorting,
                        float[] colour, int[] textures,
                        float fogStart, float fogEnd, float[] fogColour, FogShape fogShape) {}

    /** Most vertex bytes kept per capture; a draw that would go past it is not kept. */
    private static final int MOST_BYTES = 8 * 1024 * 1024;

    /**
     * While replaying is set, drawn keeps nothing, so draws made during replay are never kept
     * again.
     */
    private static boolean capturing;
    private static boolean replaying;
    private static int bytes;
    private static final List<Kept> KEPT = new ArrayList<>();
    private static ByteBuffer store;

    /** Whether a render type counts as a light without depth, worked out once per type. Weak, so that
     *  render types no longer in use can be collected. */
    private static final Map<RenderType, Boolean> KINDS = new WeakHashMap<>();

    private static ByteBufferBuilder builder;

    private ShaderPackReplay() {}

    static void begin() {
        forget();
        capturing = true;
    }

    /** Stops capturing and throws away everything kept so far. */
    static void forget() {
        capturing = false;
        KEPT.clear();
        bytes = 0;
    }

    /** Keeps a copy of the draw's vertices and the current render state if the draw is one to replay. */
    public static void drawn(RenderType type, MeshData mesh) {
        if (capturing && !replaying && mesh != null && !ShaderPackFx.isEffect(type)
            && lightWithoutDepth(type)
            && !ShaderPackOverlay.shadowPass()
            // The vertices must be readable with the render type's own format.
            && madeOf(mesh.drawState().format(), type.format()))
        {
            ByteBuffer vertices = mesh.vertexBuffer();
            int size = vertices.remaining();
            // A draw that would pass the cap is dropped whole, never cut short. Smaller draws
            // after it can still be kept if they fit.
            if (size > 0 && bytes + size <= MOST_BYTES) {
                if (store == null) {
                    // The first allocation is at least 64 KiB, or the draw's size if that is
                    // larger.
                    store = MemoryUtil.memAlloc(Math.max(64 * 1024, size));
                } else if (store.capacity() < bytes + size) {
                    // The store doubles, or grows to exactly what is needed, capped at MOST_BYTES.
                    // The check above ensures bytes + size is within the cap. Example: capacity 64
                    // KiB, 60 KiB used, a 10 KiB draw gives max(128, 70) = 128 KiB.
                    store = MemoryUtil.memRealloc(store, Math.min(MOST_BYTES, Math.max(store.capacity() * 2, bytes + size)));
                }
                // Copying starts at the vertex buffer's position and lands right after the bytes
                // already kept.
                MemoryUtil.memCopy(MemoryUtil.memAddress(vertices), MemoryUtil.memAddress0(store) + bytes, size);

                int offset = bytes;
                bytes += size;

                // Texture units 0 to 2 are kept, and replay restores the same three.
                int[] textures = new int[3];
                for (int i = 0; i < textures.length; i++) {
                    textures[i] = RenderSystem.getShaderTexture(i);
                }
                float[] fogColour = RenderSystem.getShaderFogColor();

                // The matrices are copied so the kept values do not share the live RenderSystem
                // matrices.
                KEPT.add(new Kept(type, mesh.drawState(), offset, size,
                    new Matrix4f(RenderSystem.getModelViewMatrix()), new Matrix4f(RenderSystem.getProjectionMatrix()),
                    RenderSystem.getVertexSorting(), RenderSystem.getShaderColor().clone(), textures,
                    RenderSystem.getShaderFogStart(), RenderSystem.getShaderFogEnd(), fogColour.clone(),
                    RenderSystem.getShaderFogShape()));
            }
        }
    }

    /**
     * Whether the drawn format is the render type's format, or starts with all of its elements in the
     * same order.
     */
    private static boolean madeOf(VertexFormat drawn, VertexFormat kind) {
        // Example: kind [position, colour] matches drawn [position, colour, uv], but not drawn
        // [colour, position].
        if (drawn == kind) {
            return true;
        }
        List<VertexFormatElement> have = drawn.getElements();
        List<VertexFormatElement> want = kind.getElements();
        if (have.size() < want.size()) {
            return false;
        }
        for (int i = 0; i < want.size(); i++) {
            if (!have.get(i).equals(want.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Whether the render type writes colour but no depth, and tests depth with less-or-equal. */
    private static boolean lightWithoutDepth(RenderType type) {
        // The result is cached per type, so the string test below runs once per render type. It
        // depends on the exact wording of the render type's toString. If any token is missing, the
        // type is never kept.
        Boolean known = KINDS.get(type);
        if (known == null) {
            String description = type.toString();
            known = description.contains("writeDepth=false")
                && description.contains("writeColor=true")
                && description.contains("depth_test[<=]");
            KINDS.put(type, known);
        }
        return known;
    }

    /**
     * Draws every kept draw again with the state it was kept with, then restores the render state as it
     * was before and drops what was kept.
     */
    static void replay() {
        // Capturing stops first, and a later begin is needed to keep draws again.
        capturing = false;
        if (KEPT.isEmpty()) {
            return;
        }

        // Save the current render state so it can be put back afterwards.
        Matrix4f oldProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting oldSorting = RenderSystem.getVertexSorting();
        float[] oldColour = RenderSystem.getShaderColor().clone();
        int[] oldTextures = new int[3];
        for (int i = 0; i < oldTextures.length; i++) {
            oldTextures[i] = RenderSystem.getShaderTexture(i);
        }
        float oldFogStart = RenderSystem.getShaderFogStart();
        float oldFogEnd = RenderSystem.getShaderFogEnd();
        float[] oldFogColour = RenderSystem.getShaderFogColor().clone();
        FogShape oldFogShape = RenderSystem.getShaderFogShape();

        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        // Pushed here and popped in the finally block, so the model-view stack stays balanced even
        // if a draw throws.
        modelView.pushMatrix();

        replaying = true;
        try {
            // The builder is created once and reused on every replay.
            if (builder == null) {
                builder = new ByteBufferBuilder(64 * 1024);
            }
            for (Kept kept : KEPT) {
                modelView.set(kept.modelView());
                RenderSystem.applyModelViewMatrix();
                RenderSystem.setProjectionMatrix(kept.projection(), kept.sorting());
                RenderSystem.setShaderColor(kept.colour()[0], kept.colour()[1], kept.colour()[2], kept.colour()[3]);
                for (int i = 0; i < kept.textures().length; i++) {
                    RenderSystem.setShaderTexture(i, kept.textures()[i]);
                }
                RenderSystem.setShaderFogStart(kept.fogStart());
                RenderSystem.setShaderFogEnd(kept.fogEnd());
                float[] fog = kept.fogColour();
                // A fog colour shorter than four values gets alpha 1.
                RenderSystem.setShaderFogColor(fog[0], fog[1], fog[2], fog.length > 3 ? fog[3] : 1.0F);
                RenderSystem.setShaderFogShape(kept.fogShape());

                // Each kept draw is copied and built on its own, so every MeshData holds exactly
                // one draw's vertices. A null result means nothing was drawn.
                long at = builder.reserve(kept.length());
                MemoryUtil.memCopy(MemoryUtil.memAddress0(store) + kept.offset(), at, kept.length());
                ByteBufferBuilder.Result result = builder.build();
                if (result != null) {
                    kept.type().draw(new MeshData(result, kept.state()));
                }
            }
        } finally {
            // This runs even if a draw throws: kept draws are dropped and the saved state is
            // restored. The store itself stays allocated for later captures.
            replaying = false;
            KEPT.clear();
            bytes = 0;
            if (builder != null) {
                builder.clear();
            }
            modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();

            RenderSystem.setProjectionMatrix(oldProjection, oldSorting);
            RenderSystem.setShaderColor(oldColour[0], oldColour[1], oldColour[2], oldColour[3]);
            RenderSystem.setShaderFogStart(oldFogStart);
            RenderSystem.setShaderFogEnd(oldFogEnd);
            RenderSystem.setShaderFogColor(oldFogColour[0], oldFogColour[1], oldFogColour[2], oldFogColour.length > 3 ? oldFogColour[3] : 1.0F);
            RenderSystem.setShaderFogShape(oldFogShape);
            for (int i = 0; i < oldTextures.length; i++) {
                RenderSystem.setShaderTexture(i, oldTextures[i]);
            }
        }
    }
}
