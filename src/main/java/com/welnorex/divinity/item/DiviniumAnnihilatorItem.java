/*
 * Defines a bow-style held weapon that fires tick by tick while use is held and once more on
 * release. Each server tick works out how many ticks the hold has lasted. It passes that to
 * AnnihilatorFiring for the stack in use, then for any Annihilator in the other hand, which is
 * flagged as the companion. Level and mode are read from the stack, and the tooltip uses them with
 * AnnihilatorStats values to build its level, mode and stats lines.
 */
package com.welnorex.divinity.item;

import com.welnorex.divinity.annihilator.AnnihilatorFiring;
import com.welnorex.divinity.annihilator.AnnihilatorLevel;
import com.welnorex.divinity.annihilator.AnnihilatorMode;
import com.welnorex.divinity.annihilator.AnnihilatorStats;
import com.welnorex.divinity.registry.ModItems;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * The Divinium Annihilator: a held weapon with several firing modes and levels up to
 * {@link #MAX_LEVEL}. An Annihilator in the other hand fires alongside. See
 * {@link AnnihilatorFiring} for the actual firing.
 */
public final class DiviniumAnnihilatorItem extends Item {
    public static final int MAX_LEVEL = 5;

    /**
     * One per stack, unharmed by fire and lava as a dropped item, and named in the epic rarity
     * colour.
     */
    public DiviniumAnnihilatorItem(Properties properties) {
        super(properties
                .stacksTo(1)
                .fireResistant()
                .rarity(Rarity.EPIC));
    }

    public static int getLevel(ItemStack stack) {
        return AnnihilatorLevel.get(stack);
    }

    public static void setLevel(ItemStack stack, int level) {
        AnnihilatorLevel.set(stack, level);
    }

    /**
     * Needs the item to be registered already, since it builds a fresh stack from the registry
     * entry.
     */
    public static ItemStack withLevel(int level) {
        ItemStack stack = new ItemStack(ModItems.DIVINIUM_ANNIHILATOR.get());
        AnnihilatorLevel.set(stack, level);
        return stack;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BOW;
    }

    /**
     * 72000 ticks is one hour at 20 ticks per second, so the hold practically never times out.
     */
    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // Effectively unlimited hold time.
        return 72_000;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Starting the hold is what makes onUseTick run each tick. Returning consume claims the
        // interaction, so the other hand is not tried on its own.
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void onUseTick(Level level, LivingEntity livingEntity, ItemStack stack, int remainingUseDuration) {
        // All firing happens on the server for server players; clients and other entities do
        // nothing.
        if (!(livingEntity instanceof ServerPlayer player) || !(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // Elapsed hold time: with 72000 total and 71990 remaining, useTicks is 10.
        int useTicks = getUseDuration(stack, player) - remainingUseDuration;
        InteractionHand usedHand = player.getUsedItemHand();

        // The final flag is false for the stack in use and true for the companion in the other
        // hand.
        AnnihilatorFiring.tick(serverLevel, player, stack, usedHand, useTicks, false);

        // An Annihilator in the other hand fires along with the one being used.
        ItemStack otherStack = player.getItemInHand(AnnihilatorFiring.other(usedHand));
        // The identity check keeps one stack from being ticked twice when both hands return the
        // same object.
        if (otherStack != stack && AnnihilatorFiring.isAnnihilator(otherStack)) {
            AnnihilatorFiring.tick(serverLevel, player, otherStack, AnnihilatorFiring.other(usedHand), useTicks, true);
        }
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity livingEntity, int timeLeft) {
        if (!(livingEntity instanceof ServerPlayer player) || !(level instanceof ServerLevel serverLevel)) {
            return;
        }
        int useTicks = getUseDuration(stack, player) - timeLeft;
        InteractionHand usedHand = player.getUsedItemHand();

        ItemStack otherStack = player.getItemInHand(AnnihilatorFiring.other(usedHand));

        AnnihilatorFiring.release(serverLevel, player, stack, usedHand, useTicks, false);
        // An Annihilator in the other hand is released as well.
        if (otherStack != stack && AnnihilatorFiring.isAnnihilator(otherStack)) {
            AnnihilatorFiring.release(serverLevel, player, otherStack, AnnihilatorFiring.other(usedHand), useTicks, true);
        }
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Data changes on the same item (such as a mode switch) don't replay the equip animation.
        return slotChanged || !ItemStack.isSameItem(oldStack, newStack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        int itemLevel = AnnihilatorLevel.get(stack);
        AnnihilatorMode mode = AnnihilatorMode.of(stack);

        // The level shows through the vanilla enchantment.level keys, so level 3 displays as III.
        tooltip.add(Component.translatable("tooltip.divinity.annihilator.level",
                        Component.translatable("enchantment.level." + itemLevel))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        tooltip.add(Component.translatable("tooltip.divinity.annihilator.mode", mode.displayName())
                .withStyle(style -> style.withColor(mode.color())));
        tooltip.add(statsLine(mode, itemLevel).withStyle(ChatFormatting.GRAY));
    }

    /** Tooltip line describing what the given mode does at the given level. */
    public static MutableComponent statsLine(AnnihilatorMode mode, int level) {
        // The switch has no default, so it must name every mode, and each new mode needs its own
        // case here.
        return switch (mode) {
            // Damage per second is damage times 20 divided by the interval in ticks, so 4 damage
            // every 5 ticks shows as 16.
            case LASER -> Component.translatable("tooltip.divinity.annihilator.stats.laser",
                    seconds(AnnihilatorStats.laserCharge(level)),
                    Math.round(AnnihilatorStats.laserDamage(level) * 20.0F / AnnihilatorStats.laserInterval(level)),
                    Math.round(AnnihilatorStats.laserRange(level)));
            // Integer arithmetic: a burst size of 3 gives 60 divided by 10, shown as 6.
            case BLASTER -> Component.translatable("tooltip.divinity.annihilator.stats.blaster",
                    Math.round(AnnihilatorStats.boltDamage(level)),
                    AnnihilatorStats.burstSize(level) * 20 / 10);
            // %.0f rounds the radius to a whole number, and Locale.ROOT keeps the formatting free
            // of locale-specific separators.
            case CHARGED -> Component.translatable("tooltip.divinity.annihilator.stats.charged",
                    seconds(AnnihilatorStats.chargedCharge(level)),
                    Math.round(AnnihilatorStats.chargedDamage(level)),
                    String.format(Locale.ROOT, "%.0f", AnnihilatorStats.chargedBlastRadius(level)));
        };
    }

    /**
     * Converts ticks at 20 per second to one decimal, so 30 ticks shows as 1.5.
     */
    private static String seconds(int ticks) {
        return String.format(Locale.ROOT, "%.1f", ticks / 20.0F);
    }
}
