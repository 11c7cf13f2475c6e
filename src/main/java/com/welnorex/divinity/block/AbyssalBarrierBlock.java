package com.welnorex.divinity.block;

import com.welnorex.divinity.registry.ModDamageTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The wall between the Abyss's layers. Only creative players break it (AbyssalBarrierEvents), no
 * teleport passes it (AbyssalWardEvents), and whatever stands on it is burnt by the abyss.
 */
public class AbyssalBarrierBlock extends Block {
    /** Damage each time the barrier burns a creature standing on it. */
    public static final float DAMAGE = 4.0F;

    public AbyssalBarrierBlock(Properties properties) {
        super(properties);
    }

    @Override
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
        // Creative and spectator players walk on it unharmed.
        if (!level.isClientSide() && entity instanceof LivingEntity living
                && !(living instanceof Player player && (player.isCreative() || player.isSpectator()))) {
            living.hurt(ModDamageTypes.abyssalBarrier(level), DAMAGE);
        }
        super.stepOn(level, pos, state, entity);
    }
}
