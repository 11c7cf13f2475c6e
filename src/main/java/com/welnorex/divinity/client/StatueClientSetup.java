/*
 * Hooks statues into client rendering on the mod bus. One handler registers the statue BlockEntity
 * renderer and another adds a reload listener that empties StatueTextures. A third attaches client
 * extensions to the statue block so its particles take the block state that StatueBlock.material
 * reports for the position, not the statue block's own look.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.block.StatueBlock;
import com.welnorex.divinity.registry.ModBlockEntities;
import com.welnorex.divinity.registry.ModBlocks;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.TerrainParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientBlockExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Client-side registrations for statues: the BlockEntity renderer, hit and break particles that use the
 * statue's material, and a reload listener that clears the cached statue textures.
 */
@EventBusSubscriber(modid = "divinity", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class StatueClientSetup {

    private StatueClientSetup() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModBlockEntities.STATUE.get(), StatueRenderer::new);
    }

    /** Drop the cached statue textures whenever resources reload. */
    @SubscribeEvent
    public static void registerReload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> StatueTextures.clear());
    }

    @SubscribeEvent
    public static void registerExtensions(RegisterClientExtensionsEvent event) {
        // The extensions are bound only to the statue block registered in ModBlocks.
        event.registerBlock(new IClientBlockExtensions() {
            @Override
            public boolean addHitEffects(BlockState state, Level level, HitResult target, ParticleEngine manager) {
                // Only block hits on a client level make particles; any other case returns false
                // and leaves the default hit effect in place.
                if (target instanceof BlockHitResult hit && level instanceof ClientLevel) {
                    BlockPos pos = hit.getBlockPos();
                    BlockState material = StatueBlock.material(level, pos);
                    // The spawn point is random but inset inside the block: x and z fall in 0.2 to
                    // 0.8 and y in 0.1 to 0.9.
                    double x = pos.getX() + 0.2 + level.random.nextDouble() * 0.6;
                    double y = pos.getY() + 0.1 + level.random.nextDouble() * 0.8;
                    double z = pos.getZ() + 0.2 + level.random.nextDouble() * 0.6;
                    // The material particle starts with no velocity, then gets a damped speed and
                    // a smaller size.
                    manager.add(new TerrainParticle(
                            (ClientLevel) level, x, y, z, 0.0, 0.0, 0.0, material, pos)
                            .setPower(0.2F).scale(0.6F));
                    // Returning true stops the default hit particles from also being spawned.
                    return true;
                }
                return false;
            }

            @Override
            public boolean addDestroyEffects(BlockState state, Level level, BlockPos pos, ParticleEngine manager) {
                // Break particles also come from the material state, and returning true replaces
                // the default ones.
                manager.destroy(pos, StatueBlock.material(level, pos));
                return true;
            }
        }, ModBlocks.STATUE.get());
    }
}
