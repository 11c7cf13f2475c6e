/*
 * Makes divine piercing hits ignore armor and protection enchantments and destroy the victim's
 * gear. A hit qualifies when it is true damage, a Void Guardian piercing source, tagged
 * native-piercing, or dealt by a supported weapon carrying Divine Piercing. Qualifying hits remove
 * armor and enchantment reductions. They queue a raised shield when the hit was blocked, and the
 * victim's worn armor otherwise, in two identity-keyed maps, and they play a pierce effect when
 * the weapon itself is enchanted. Queued stacks break during the victim's death event or else at
 * the end of the server tick, and both maps are then cleared.
 */
package com.welnorex.divinity.enchantment;

import com.welnorex.divinity.ascension.DivineCombatRules;
import com.welnorex.divinity.entity.VoidGuardianCombatEvents;
import com.welnorex.divinity.registry.ModEnchantments;
import com.welnorex.divinity.registry.ModTags;
import com.welnorex.divinity.util.DivineDurabilityRules;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class DivinePiercingEvents {

    /**
     * Divine Piercing on a weapon only counts when the weapon is in this item tag.
     */
    public static final TagKey<Item> SUPPORTED_WEAPONS = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("divinity", "enchantable/divine_piercing"));

    /**
     * Keyed by object identity, so each pending stack object appears once however many hits name
     * it, and identical-looking stacks stay separate. Entries last only until the end of the
     * current server tick.
     */
    private static final Map<ItemStack, PendingBreak> PENDING_STACK_BREAKS = new IdentityHashMap<>();
    /**
     * Lists the armor queued from each victim, so the death handler can break exactly that
     * victim's pieces early.
     */
    private static final Map<LivingEntity, List<PendingBreak>> PENDING_ARMOR_BY_ENTITY =
            new IdentityHashMap<>();

    private DivinePiercingEvents() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, DivinePiercingEvents::onIncomingDamage);
        // Lowest priority, so the handler sees the blocked state as the other listeners leave it.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, DivinePiercingEvents::onShieldBlock);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, DivinePiercingEvents::onDamagePre);
        // Highest priority without cancelled events, so a dying victim's armor breaks at the start
        // of its death handling.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, LivingDeathEvent.class, DivinePiercingEvents::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(DivinePiercingEvents::onServerTickPost);
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!isDivinePiercingHit(event.getEntity(), event.getSource())) {
            return;
        }

        // Each modifier replaces the computed reduction with 0, so armor points and protection
        // enchantments take nothing off the damage.
        event.addReductionModifier(DamageContainer.Reduction.ARMOR, (container, reduction) -> 0.0F);
        event.addReductionModifier(DamageContainer.Reduction.ENCHANTMENTS, (container, reduction) -> 0.0F);
    }

    private static void onShieldBlock(LivingShieldBlockEvent event) {
        LivingEntity blocker = event.getEntity();
        boolean trueDamage = DivineCombatRules.isTrueDamage(event.getDamageSource());
        if (!isDivinePiercingHit(blocker, event.getDamageSource())) {
            return;
        }
        boolean wasBlocked = event.getBlocked();
        // An unblocked hit needs nothing here.
        if (!wasBlocked && !trueDamage) {
            return;
        }
        // True damage passes through shields: the block is undone, yet the shield is still queued
        // below because it was raised.
        if (trueDamage && wasBlocked) {
            event.setBlocked(false);
        }
        if (!wasBlocked) {
            return;
        }

        // The item in use is the raised shield; nothing is queued if that item cannot block.
        ItemStack shield = blocker.getUseItem();
        if (shield.isEmpty() || !shield.canPerformAction(ItemAbilities.SHIELD_BLOCK)) {
            return;
        }

        if (!DivineDurabilityRules.isIndestructible(blocker, shield)) {
            // Comparing by identity with the offhand stack picks the slot passed to the break
            // callback; anything else is treated as the main hand.
            EquipmentSlot shieldSlot = blocker.getOffhandItem() == shield
                    ? EquipmentSlot.OFFHAND
                    : EquipmentSlot.MAINHAND;
            queueBreak(blocker, shieldSlot, shield);
        }
    }

    private static void onDamagePre(LivingDamageEvent.Pre event) {
        LivingEntity victim = event.getEntity();
        if (!isDivinePiercingHit(victim, event.getSource())) {
            return;
        }
        // A hit the shield absorbed, fully or in part, breaks no armor; the shield handler already
        // queued the shield.
        if (event.getContainer().getBlockedDamage() > 0.0F) {
            return;
        }

        // Comparing list sizes before and after the capture gives the number of pieces this hit
        // newly queued, since pieces already pending from an earlier hit this tick are skipped.
        // For example, 2 before and 4 after gives 2 shattered.
        List<PendingBreak> before = PENDING_ARMOR_BY_ENTITY.get(victim);
        int alreadyCaptured = before == null ? 0 : before.size();
        captureArmor(victim);
        List<PendingBreak> after = PENDING_ARMOR_BY_ENTITY.get(victim);
        int shattered = (after == null ? 0 : after.size()) - alreadyCaptured;

        // The effect needs the enchanted weapon itself, so true damage, Void Guardian and
        // native-piercing hits still break armor but play no effect.
        if (victim.level() instanceof ServerLevel serverLevel
                && hasDivinePiercing(victim, getPiercingWeapon(event.getSource()))) {
            // The effect is centred on the victim and points away from the attacker
            // (projectile motion for projectile hits, attacker->victim otherwise).
            Vec3 center = victim.getBoundingBox().getCenter();
            Entity shooter = event.getSource().getEntity();
            Entity direct = event.getSource().getDirectEntity();
            Vec3 dir;
            if (direct != null && direct != shooter) {
                dir = direct.getDeltaMovement();
            } else if (shooter != null) {
                dir = center.subtract(shooter.getEyePosition());
            } else {
                dir = victim.getLookAngle().reverse();
            }
            DivineEnchantFx.pierce(serverLevel, center, dir, Math.max(0, shattered));
        }
    }

    private static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        // Removing the list, and each stack from the global map, keeps the tick-end pass from
        // breaking these pieces a second time.
        List<PendingBreak> armor = PENDING_ARMOR_BY_ENTITY.remove(victim);
        if (armor == null) {
            return;
        }

        for (PendingBreak pending : armor) {
            PENDING_STACK_BREAKS.remove(pending.stack);
            breakCapturedStack(pending);
        }
    }

    private static void onServerTickPost(ServerTickEvent.Post event) {
        // With nothing queued, leftover per-victim lists, such as empty ones from captures that
        // found no breakable armor, are dropped too.
        if (PENDING_STACK_BREAKS.isEmpty()) {
            PENDING_ARMOR_BY_ENTITY.clear();
            return;
        }

        // Every remaining queued stack, shield or armor, breaks now; victims that died were
        // already handled and removed.
        for (PendingBreak pending : new ArrayList<>(PENDING_STACK_BREAKS.values())) {
            breakCapturedStack(pending);
        }

        PENDING_STACK_BREAKS.clear();
        PENDING_ARMOR_BY_ENTITY.clear();
    }

    private static void captureArmor(LivingEntity victim) {
        // The list is created even when no slot yields a stack, so the caller's size lookup
        // afterwards always finds it.
        List<PendingBreak> armor = PENDING_ARMOR_BY_ENTITY.computeIfAbsent(victim, ignored -> new ArrayList<>(4));
        captureArmorSlot(victim, EquipmentSlot.HEAD, armor);
        captureArmorSlot(victim, EquipmentSlot.CHEST, armor);
        captureArmorSlot(victim, EquipmentSlot.LEGS, armor);
        captureArmorSlot(victim, EquipmentSlot.FEET, armor);
    }

    private static void captureArmorSlot(LivingEntity victim, EquipmentSlot slot, List<PendingBreak> armor) {
        ItemStack stack = victim.getItemBySlot(slot);
        // Skipping stacks that are already pending keeps one break per stack when several hits
        // land in the same tick.
        if (stack.isEmpty() || PENDING_STACK_BREAKS.containsKey(stack)) {
            return;
        }
        if (DivineDurabilityRules.isIndestructible(victim, stack)) {
            return;
        }

        PendingBreak pending = new PendingBreak(victim, slot, stack);
        armor.add(pending);
        PENDING_STACK_BREAKS.put(stack, pending);
    }

    private static void queueBreak(LivingEntity holder, EquipmentSlot slot, ItemStack stack) {
        if (stack.isEmpty() || PENDING_STACK_BREAKS.containsKey(stack)
                || DivineDurabilityRules.isIndestructible(holder, stack)) {
            return;
        }

        PENDING_STACK_BREAKS.put(stack, new PendingBreak(holder, slot, stack));
    }

    private static void breakCapturedStack(PendingBreak pending) {
        ItemStack stack = pending.stack;
        if (stack.isEmpty()) {
            return;
        }
        // Indestructibility is checked again at break time, so a stack that became indestructible
        // after it was queued survives.
        if (DivineDurabilityRules.isIndestructible(pending.holder, stack)) {
            return;
        }

        if (!stack.isDamageableItem()) {
            // Items without durability are removed outright by emptying the stack.
            stack.setCount(0);
            return;
        }

        // Applies exactly the remaining durability, at least 1, directly so Unbreaking does not
        // reduce it. For example, max 240 with 200 damage applies 40.
        int remainingDurability = Math.max(1, stack.getMaxDamage() - stack.getDamageValue());
        // Holders with infinite materials, such as creative-mode players, keep the item untouched.
        if (pending.holder instanceof Player player && player.hasInfiniteMaterials()) {
            return;
        }
        // Read before shrinking, because an emptied stack no longer reports its item.
        Item brokenItem = stack.getItem();
        stack.setDamageValue(stack.getDamageValue() + remainingDurability);
        stack.shrink(1);
        // Tells the holder that the item broke in the slot where it was worn or held.
        pending.holder.onEquippedItemBroken(brokenItem, pending.slot);
    }

    private static final class PendingBreak {
        private final LivingEntity holder;
        private final EquipmentSlot slot;
        private final ItemStack stack;

        private PendingBreak(LivingEntity holder, EquipmentSlot slot, ItemStack stack) {
            this.holder = holder;
            this.slot = slot;
            this.stack = stack;
        }
    }

    /**
     * The source-based checks run first, and the weapon check only runs when none of them matches.
     * The entity only supplies registry access for the enchantment lookup.
     */
    public static boolean isDivinePiercingHit(LivingEntity registryContext, DamageSource source) {
        if (DivineCombatRules.isTrueDamage(source)) {
            return true;
        }
        if (VoidGuardianCombatEvents.isVoidGuardianPiercingSource(source)) {
            return true;
        }
        if (source.is(ModTags.DamageTypes.NATIVE_PIERCING)) {
            return true;
        }
        return hasDivinePiercing(registryContext, getPiercingWeapon(source));
    }

    /**
     * Only two weapon paths count: a thrown trident's item, or the main-hand item of a player's
     * direct melee attack. Arrows and other indirect hits give an empty stack.
     */
    private static ItemStack getPiercingWeapon(DamageSource source) {
        Entity direct = source.getDirectEntity();
        Entity attacker = source.getEntity();

        if (direct instanceof ThrownTrident trident) {
            return trident.getWeaponItem();
        }

        if (attacker instanceof Player player
                && direct == attacker
                && source.is(DamageTypeTags.IS_PLAYER_ATTACK)) {
            return player.getMainHandItem();
        }

        return ItemStack.EMPTY;
    }

    private static boolean hasDivinePiercing(LivingEntity registryContext, ItemStack weapon) {
        if (weapon == null || weapon.isEmpty() || !weapon.is(SUPPORTED_WEAPONS)) {
            return false;
        }

        Registry<Enchantment> enchantments = registryContext.level().registryAccess()
                .registryOrThrow(Registries.ENCHANTMENT);
        Holder.Reference<Enchantment> divinePiercing = enchantments.getHolderOrThrow(ModEnchantments.DIVINE_PIERCING);
        // Any level above 0 qualifies, and the level does not scale the effect.
        return weapon.getEnchantmentLevel(divinePiercing) > 0;
    }
}
