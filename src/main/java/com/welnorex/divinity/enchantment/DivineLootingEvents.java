/*
 * Scales up rewards for non-player mobs killed by a player whose killing weapon carries Divine
 * Looting. When such a mob dies server-side, the killing damage source is remembered in a weak
 * map. The drops handler reads the weapon from the drop event's own source and multiplies only
 * items in the special-drops tag. The experience handler removes the remembered source, uses it to
 * find the weapon, and multiplies the dropped XP. A level of 0 or no weapon leaves every reward
 * unchanged.
 */
package com.welnorex.divinity.enchantment;

import com.welnorex.divinity.loot.DivineLootingMath;
import com.welnorex.divinity.registry.ModEnchantments;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;

public final class DivineLootingEvents {
    /**
     * Only dropped items in this item tag are multiplied; every other drop keeps its count.
     */
    public static final TagKey<Item> SPECIAL_DROPS = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("divinity", "divine_looting_special_drops"));

    private DivineLootingEvents() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(DivineLootingEvents::onLivingDropsSpecial);
        NeoForge.EVENT_BUS.addListener(DivineLootingEvents::onLivingExperience);
        // Registered at lowest priority and without receiving cancelled events, so only a death
        // that the other listeners let stand is recorded.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingDeathEvent.class, DivineLootingEvents::onLivingDeath);
    }

    /**
     * Weak keys let an entry vanish once the dead entity is no longer referenced elsewhere, so a
     * mob whose XP event never fires does not stay in the map.
     */
    private static final Map<LivingEntity, DamageSource> KILLING_BLOWS =
            new WeakHashMap<>();
    /**
     * Caps each tagged stack at its original full stack plus 16 extra full stacks.
     */
    private static final int MAX_EXTRA_STACKS = 16;

    private static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (!entity.level().isClientSide()
                && !(entity instanceof Player)
                && event.getSource().getEntity() instanceof Player) {
            // Recorded for the XP handler, which looks the source up by entity and removes it.
            KILLING_BLOWS.put(entity, event.getSource());
        }
    }

    private static void onLivingDropsSpecial(LivingDropsEvent event) {
        if (event.getEntity() instanceof Player) {
            return;
        }
        Player killer = getKillingPlayer(event);
        if (killer == null) {
            return;
        }
        int divineLevel = getDivineLootingLevel(
                killer,
                DivineLootingMath.killingWeapon(event.getSource()));
        if (divineLevel <= 0) {
            return;
        }
        multiplyTaggedSpecialDrops(event.getDrops(), divineLevel, event.getEntity().getRandom());
    }

    private static void onLivingExperience(LivingExperienceDropEvent event) {
        if (event.getEntity() instanceof Player) {
            return;
        }
        Player killer = event.getAttackingPlayer();
        if (killer == null) {
            return;
        }
        // Removing rather than reading keeps an entry from outliving its XP drop; killingBlow is
        // null when no qualifying death was recorded.
        DamageSource killingBlow = KILLING_BLOWS.remove(event.getEntity());
        int divineLevel = getDivineLootingLevel(
                killer,
                DivineLootingMath.killingWeapon(killingBlow));
        if (divineLevel <= 0) {
            return;
        }

        int currentXp = event.getDroppedExperience();
        if (currentXp <= 0) {
            return;
        }

        event.setDroppedExperience(multiplyXp(currentXp, divineLevel));
    }

    /**
     * Reads the Divine Looting level from the given stack, or 0 for a null or empty stack. The
     * player only supplies registry access, and both lookups throw if the enchantment is not
     * registered.
     */
    public static int getDivineLootingLevel(Player player, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return 0;
        }

        Registry<Enchantment> enchantments = player.level().registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        Holder.Reference<Enchantment> divineLooting = enchantments.getHolderOrThrow(ModEnchantments.DIVINE_LOOTING);
        return EnchantmentHelper.getTagEnchantmentLevel(divineLooting, stack);
    }

    private static Player getKillingPlayer(LivingDropsEvent event) {
        Entity attacker = event.getSource().getEntity();
        // Indirect kills count too, because getEntity is the responsible entity, such as the
        // shooter of an arrow.
        return attacker instanceof Player player ? player : null;
    }

    private static void multiplyTaggedSpecialDrops(Collection<ItemEntity> drops,
                                                   int divineLevel,
                                                   RandomSource random) {
        if (drops.isEmpty()) {
            return;
        }

        double multiplier = DivineLootingMath.specialDropMultiplier(divineLevel);
        // Extra stacks are gathered separately and appended after the loop, so the drops
        // collection is not changed while it is iterated.
        List<ItemEntity> extra = new ArrayList<>();
        for (ItemEntity itemEntity : drops) {
            ItemStack stack = itemEntity.getItem();
            if (stack.isEmpty() || !stack.is(SPECIAL_DROPS)) {
                continue;
            }

            multiplySpecialStack(itemEntity, stack, multiplier, random, extra);
        }
        drops.addAll(extra);
    }

    private static void multiplySpecialStack(ItemEntity origin,
                                             ItemStack stack,
                                             double multiplier,
                                             RandomSource random,
                                             List<ItemEntity> extra) {
        // Keeps the split size at least 1, so the loop below always makes progress.
        int max = Math.max(1, stack.getMaxStackSize());
        long originalCount = Math.max(1, stack.getCount());
        double exact = originalCount * multiplier;
        long total = (long) Math.floor(exact);
        // The fractional part becomes a chance of one more item. For example, 3 items at
        // multiplier 2.5 give exact 7.5, floor 7, and 8 when the random draw is below 0.5.
        if (random.nextDouble() < exact - total) {
            total++;
        }
        // Never yields fewer items than were dropped, even for a multiplier below 1.
        total = Math.max(originalCount, total);

        // For example, a max stack size of 64 gives a limit of 64 × 17 = 1088 items.
        long limit = (long) max * (MAX_EXTRA_STACKS + 1);
        if (total > limit) {
            total = limit;
        }

        // The original entity keeps up to one full stack. For example, a total of 150 with max 64
        // leaves 64 here and spawns copies of 64 and 22.
        int first = (int) Math.min(total, max);
        stack.setCount(first);

        long remaining = total - first;
        while (remaining > 0) {
            int count = (int) Math.min(remaining, max);
            ItemStack copy = stack.copyWithCount(count);
            // Copies spawn at the original drop's position with the normal pickup delay, and they
            // enter the drops list like any other drop.
            ItemEntity copy2 = new ItemEntity(origin.level(), origin.getX(), origin.getY(), origin.getZ(), copy);
            copy2.setDefaultPickUpDelay();
            extra.add(copy2);
            remaining -= count;
        }
    }

    private static int multiplyXp(int baseXp, int divineLevel) {
        if (baseXp <= 0 || divineLevel <= 0) {
            return baseXp;
        }

        // Multiplied as a long so large products cannot wrap. For example, 2,000,000,000 XP
        // doubled gives 4,000,000,000, which clamps to Integer.MAX_VALUE.
        long result = (long) baseXp * DivineLootingMath.xpMultiplier(divineLevel);
        return result >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
    }
}
