package com.welnorex.divinity.ritual.altar;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Experience levels owed to Altar ritual hosts who were offline when a refund was due.
 * Persisted with the overworld, and paid on the host's next login.
 */
@EventBusSubscriber(modid = "divinity")
public final class AltarRefunds extends SavedData {

    private static final String DATA_NAME = "divinity_altar_refunds";

    private static final Factory<AltarRefunds> FACTORY = new Factory<>(AltarRefunds::new, AltarRefunds::load);

    private final Map<UUID, Integer> owed = new HashMap<>();

    public static AltarRefunds get(MinecraftServer server) {
        // Always the overworld's storage, so there is one ledger whatever dimension the altar
        // stands in.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    /** Pays a host now if they are online; otherwise the debt waits for their next login. */
    public static void refund(MinecraftServer server, UUID owner, int levels) {
        // Nothing is paid or recorded for zero, negative or ownerless refunds.
        if (levels <= 0 || owner == null) {
            return;
        }
        ServerPlayer player = server.getPlayerList().getPlayer(owner);
        if (player != null) {
            player.giveExperienceLevels(levels);
            return;
        }
        AltarRefunds refunds = get(server);
        // Repeated debts to one offline host add up instead of replacing each other.
        refunds.owed.merge(owner, levels, Integer::sum);
        refunds.setDirty();
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.getServer() == null) {
            return;
        }
        AltarRefunds refunds = get(player.getServer());
        // The debt is taken out before paying, so it can be paid only once. The store is marked
        // dirty only when levels were actually given.
        Integer levels = refunds.owed.remove(player.getUUID());
        if (levels != null && levels > 0) {
            player.giveExperienceLevels(levels);
            refunds.setDirty();
        }
    }

    private static AltarRefunds load(CompoundTag tag, HolderLookup.Provider registries) {
        AltarRefunds refunds = new AltarRefunds();
        CompoundTag owed = tag.getCompound("Owed");
        for (String key : owed.getAllKeys()) {
            try {
                // A key that is not a UUID throws and is skipped. A value that is not an int reads
                // as 0 and is dropped at login without payment.
                refunds.owed.put(UUID.fromString(key), owed.getInt(key));
            } catch (IllegalArgumentException ignored) {
                // A mangled key is one debt lost, not a world that will not load.
            }
        }
        return refunds;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag owed = new CompoundTag();
        for (Map.Entry<UUID, Integer> entry : this.owed.entrySet()) {
            owed.putInt(entry.getKey().toString(), entry.getValue());
        }
        tag.put("Owed", owed);
        return tag;
    }
}
