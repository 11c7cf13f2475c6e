/*
 * Builds a player from anonymous subclasses. Its server returns a Holder carrying whatever id is
 * requested, and its advancements record each award as "id#criterion" in a list. The vault count
 * starts two below PIRATE_VAULTS and is plundered twice. The test expects no award after the first
 * plunder and exactly one after the second, with the stored count then equal to PIRATE_VAULTS.
 */
package com.welnorex.divinity.advancement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welnorex.divinity.StartTestSupport;
import com.welnorex.divinity.registry.ModAttachments;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The End pirate advancement, earned by plundering vaults. */
class DivinityAdvancementsTest {

    @Test
    void theTwentyFifthPlunderedVaultAwardsEndPirate() throws Exception {
        // Starts the mod first. The call does nothing more if another test already started it.
        StartTestSupport.start();
        List<String> awarded = new ArrayList<>();
        // Local subclass that keeps the requested id as a string so award can report which
        // advancement it was asked for.
        class Holder extends AdvancementHolder {
            final String id;

            Holder(ResourceLocation id) {
                this.id = id.toString();
            }
        }
        ServerAdvancementManager manager = new ServerAdvancementManager() {
            @Override
            public AdvancementHolder get(ResourceLocation id) {
                // Builds a fresh Holder for any id, so the lookup never fails and the awarded id
                // shows what was requested.
                return new Holder(id);
            }
        };
        MinecraftServer host = new MinecraftServer() {
            @Override
            public ServerAdvancementManager getAdvancements() {
                return manager;
            }
        };
        PlayerAdvancements advancements = new PlayerAdvancements() {
            @Override
            public boolean award(AdvancementHolder advancement, String criterion) {
                // The cast holds because manager never returns anything but Holder. Returning the
                // list's add result makes each award report success.
                return awarded.add(((Holder) advancement).id + "#" + criterion);
            }
        };
        ServerPlayer player = new ServerPlayer(null, null) {
            @Override
            public MinecraftServer getServer() {
                return host;
            }

            @Override
            public PlayerAdvancements getAdvancements() {
                return advancements;
            }
        };

        // Two short of the goal: the first plunder reaches PIRATE_VAULTS - 1 and must award
        // nothing, the second reaches PIRATE_VAULTS and must award.
        player.setData(ModAttachments.PLUNDERED_VAULTS, DivinityAdvancements.PIRATE_VAULTS - 2);
        DivinityAdvancements.vaultPlundered(player);
        assertEquals(List.of(), awarded);
        DivinityAdvancements.vaultPlundered(player);
        assertEquals(DivinityAdvancements.PIRATE_VAULTS, player.getData(ModAttachments.PLUNDERED_VAULTS));
        // Exactly one entry, so a second award or a different criterion name fails.
        assertEquals(List.of("divinity:end_pirate#trigger"), awarded);
    }
}
