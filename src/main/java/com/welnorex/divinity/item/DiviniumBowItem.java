package com.welnorex.divinity.item;

import com.welnorex.divinity.entity.DiviniumBoltEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Divinium bow. A player draws it like a bow but needs no arrows: letting go looses a
 * Divinium bolt ({@link DiviniumBoltEntity#shoot}) as strong as the draw. Arrows that a mob fires
 * from it stay arrows, boosted by {@code DiviniumBowEvents}.
 */
public class DiviniumBowItem extends BowItem {

    public DiviniumBowItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!(entity instanceof Player player)) {
            return;
        }
        float draw = getPowerForTime(getUseDuration(stack, entity) - timeLeft);
        // As with a bow, a draw under a tenth looses nothing.
        if (draw < 0.1F) {
            return;
        }
        if (level instanceof ServerLevel server && DiviniumBoltEntity.shoot(server, player, stack, draw) != null) {
            stack.hurtAndBreak(1, player, LivingEntity.getSlotForHand(player.getUsedItemHand()));
        }
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ARROW_SHOOT,
                SoundSource.PLAYERS, 1.0F, 1.0F / (level.getRandom().nextFloat() * 0.4F + 1.2F) + draw * 0.5F);
        player.awardStat(Stats.ITEM_USED.get(this));
    }
}
