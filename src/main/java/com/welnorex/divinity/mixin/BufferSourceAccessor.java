/*
 * Accessor that exposes the BufferSource's private fixedBuffers map, which pairs each RenderType
 * with its own byte buffer in a defined order.
 */
package com.welnorex.divinity.mixin;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import java.util.SequencedMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MultiBufferSource.BufferSource.class)
public interface BufferSourceAccessor {
    @Accessor("fixedBuffers")
    SequencedMap<RenderType, ByteBufferBuilder> divinity$fixedBuffers();
}
