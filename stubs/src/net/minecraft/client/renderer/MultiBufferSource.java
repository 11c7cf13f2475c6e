// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    static BufferSource immediate(ByteBufferBuilder buffer) {
        return new BufferSource();
    }

    VertexConsumer getBuffer(RenderType type);

    /** Hands out a consumer that draws nothing for every render type. */
    class BufferSource implements MultiBufferSource {
        protected BufferSource() {
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return new BufferBuilder();
        }

        public void endBatch() {
        }

        public void endBatch(RenderType type) {
        }
    }
}
