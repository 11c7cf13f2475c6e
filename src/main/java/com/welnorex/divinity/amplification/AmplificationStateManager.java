/*
 * Maps each player to an AmplificationState, created on first access, and keeps that state's
 * cached equipment level current. The level comes from the divinium armor count and the gems in
 * the amulet worn in the Curios "divinity_amulet" slot. Rescans happen at most once every 20 ticks
 * through equipmentLevel and refreshEquipmentIfDue, or at once through forceEquipmentRefresh.
 * copyRuntimeState moves the awakening data to a replacement player object.
 */
package com.welnorex.divinity.amplification;

import com.welnorex.divinity.divinium.DiviniumArmorEffects;
import com.welnorex.divinity.item.AmplificationAmuletItem;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

public final class AmplificationStateManager {
    private static final String AMULET_SLOT = "divinity_amulet";
    private static final int AMULET_SLOT_INDEX = 0;
    public static final int EQUIPMENT_REFRESH_INTERVAL_TICKS = 20;
    /**
     * Weak keys let an entry go once its Player object is no longer reachable, and forget removes
     * it sooner; the synchronized wrapper guards each single map call.
     */
    private static final Map<Player, AmplificationState> STATES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private AmplificationStateManager() {
    }

    public static AmplificationState get(Player player) {
        return STATES.computeIfAbsent(player, ignored -> new AmplificationState());
    }

    /** Returns cached equipment state, refreshing Curios at most once per refresh interval unless exhausted. */
    public static int equipmentLevel(Player player) {
        AmplificationState state = get(player);
        // While the player is exhausted no rescan happens, so the level cached before exhaustion
        // is returned.
        if (state.phase() != AmplificationState.Phase.EXHAUSTED) refreshEquipmentIfDue(player, state);
        return state.effectiveLevel();
    }

    /** Refreshes immediately, bypassing the normal refresh interval. */
    public static int forceEquipmentRefresh(Player player) {
        AmplificationState state = get(player);
        refreshEquipment(player, state);
        return state.effectiveLevel();
    }

    /** Refreshes the cached equipment once the refresh interval has elapsed. */
    public static void refreshEquipmentIfDue(Player player) {
        refreshEquipmentIfDue(player, get(player));
    }

    private static void refreshEquipmentIfDue(Player player, AmplificationState state) {
        // For example, a refresh at tick 100 sets the next refresh to 120, so calls at ticks 101
        // to 119 return the cached values and the first call at 120 or later rescans.
        if (!state.equipmentInitialized() || player.tickCount >= state.nextEquipmentRefreshTick()) {
            refreshEquipment(player, state);
        }
    }

    private static void refreshEquipment(Player player, AmplificationState state) {
        int armorPieces = DiviniumArmorEffects.countDiviniumArmor(player);
        int gemCount = scanEquippedAmuletGemCount(player);
        int effectiveLevel = AncientAmplificationMath.effectiveLevel(gemCount, armorPieces);
        state.setEquipment(gemCount, armorPieces, effectiveLevel,
                player.tickCount + EQUIPMENT_REFRESH_INTERVAL_TICKS);
    }

    private static ItemStack scanEquippedAmplificationAmulet(Player player) {
        // A missing Curios inventory or an empty slot yields ItemStack.EMPTY, which
        // scanEquippedAmuletGemCount turns into 0 gems.
        return CuriosApi.getCuriosInventory(player)
                .flatMap(curios -> curios.findCurio(AMULET_SLOT, AMULET_SLOT_INDEX))
                .map(SlotResult::stack)
                .orElse(ItemStack.EMPTY);
    }

    /** Reads the gem count straight from the equipped amulet, without the cache used by {@link #equipmentLevel}. */
    public static int scanEquippedAmuletGemCount(Player player) {
        ItemStack stack = scanEquippedAmplificationAmulet(player);
        if (stack.getItem() instanceof AmplificationAmuletItem amulet) return amulet.getStoredGemCount(stack);
        return 0;
    }

    public static void markEquipmentDirty(Player player) {
        get(player).markEquipmentDirty();
    }

    public static void forget(Player player) {
        STATES.remove(player);
    }

    /**
     * Copies the phase, the awakening level and timers, and every ability cooldown. Everything
     * tied to the old player object is reset so the replacement recomputes it: the equipment
     * cache, schedule ticks, applied level, validation and slam or charge state. The grabbed list
     * is not copied.
     */
    static void copyRuntimeState(Player original, Player replacement) {
        AmplificationState source = get(original);
        AmplificationState target = get(replacement);
        target.setPhase(source.phase());
        target.setAwakeningLevel(source.awakeningLevel());
        target.setAwakeningTicks(source.awakeningTicks());
        target.setExhaustionTicks(source.exhaustionTicks());
        target.markEquipmentDirty();
        target.setNextPersistenceSyncTick(0);
        target.setNextAwakeningSafetyTick(0);
        target.setNextEffectSafetyTick(0);
        target.setAppliedAmplificationLevel(-1);
        target.setNextAmplificationSafetyTick(0);
        target.clearAwakeningEquipmentValidation();
        target.clearSpecialAbilityState();
        for (AwakeningAbility ability : AwakeningAbility.values())
            target.setAbilityCooldownUntil(ability, source.abilityCooldownUntil(ability));
    }
}
