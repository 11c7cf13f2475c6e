/*
 * Primes Ancient TNT in place of the vanilla primed TNT entity. Fire, dispensers and explosions
 * each call PrimedAncientTnt.prime, each with its own fuse and igniter. create picks the sable
 * variant when that mod is loaded, and registerDispenser must be called for dispensers to prime
 * the item instead of dropping it.
 */
package com.welnorex.divinity.block;

import com.welnorex.divinity.compat.sable.SableAncientTnt;
import com.welnorex.divinity.entity.PrimedAncientTnt;
import com.welnorex.divinity.registry.ModItems;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.dispenser.BlockSource;
import net.minecraft.core.dispenser.DefaultDispenseItemBehavior;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Ancient TNT. Fire, dispensers and explosions prime an Ancient TNT entity
 * instead of vanilla's.
 */
public class AncientTntBlock extends TntBlock {

    /**
     * Used only for the warning when the sable variant fails to link.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final MapCodec<TntBlock> CODEC = simpleCodec(AncientTntBlock::new);

    public AncientTntBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Uses Sable's variant when Sable is loaded, and falls back to this one,
     * with a warning, if that variant fails to link.
     */
    public static AncientTntBlock create(BlockBehaviour.Properties properties) {
        // The null check covers a call made before the mod list exists; in that case the plain
        // block is built.
        if (ModList.get() != null && ModList.get().isLoaded("sable")) {
            // A LinkageError, such as a missing class or method in the other mod, is logged, and
            // creation falls through to the plain block, so the block still gets registered.
            try {
                return SableAncientTnt.create(properties);
            } catch (LinkageError e) {
                LOGGER.warn("Divinity: Sable's ships will light the Ancient TNT as a vanilla TNT (its API changed?)", e);
            }
        }
        return new AncientTntBlock(properties);
    }

    @Override
    public MapCodec<TntBlock> codec() {
        return CODEC;
    }

    /** A dispenser primes one Ancient TNT in front of it. */
    public static void registerDispenser() {
        // Replaces the default dispenser behaviour for this item.
        DispenserBlock.registerBehavior(ModItems.ANCIENT_TNT.get(), new DefaultDispenseItemBehavior() {
            @Override
            protected ItemStack execute(BlockSource source, ItemStack stack) {
                Level level = source.level();
                // The block in front of the dispenser's face.
                BlockPos pos = source.pos().relative(source.state().getValue(DispenserBlock.FACING));
                // No igniter is credited, and the fuse is 900, the same as for fire.
                PrimedAncientTnt.prime(level, pos, null, 900, false);
                // One item is used, and the rest of the stack goes back into the dispenser.
                stack.shrink(1);
                return stack;
            }
        });
    }

    @Override
    public void onCaughtFire(BlockState state, Level level, BlockPos pos, @Nullable Direction face, @Nullable LivingEntity igniter) {
        // The igniter is passed on so the explosion can be credited to them.
        PrimedAncientTnt.prime(level, pos, igniter, 900, false);
    }

    @Override
    public int getFlammability(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 100;
    }

    @Override
    public int getFireSpreadSpeed(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 15;
    }

    /**
     * The fuse is 61 plus 0 to 19, so between 61 and 80, which staggers a chain of blocks. The
     * explosion's indirect source is credited.
     */
    @Override
    public void wasExploded(Level level, BlockPos pos, Explosion explosion) {
        // Caught in another explosion: a shorter fuse, not an instant vanish.
        PrimedAncientTnt.prime(level, pos, explosion.getIndirectSourceEntity(), 61 + level.getRandom().nextInt(20), false);
    }
}
