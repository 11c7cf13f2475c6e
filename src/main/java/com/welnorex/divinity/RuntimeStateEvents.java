/*
 * Clears cached structure-locator results and MCA bloodline compat state each time a server is
 * about to start. As a result, data gathered while one world ran is never reused by the next world
 * opened in the same process.
 */
package com.welnorex.divinity;

import com.welnorex.divinity.compat.mca.McaDivineBloodlineCompat;
import com.welnorex.divinity.worldgen.BelowGatewayLocator;
import com.welnorex.divinity.worldgen.EdenExitLocator;
import com.welnorex.divinity.worldgen.EdenSacredTreeLocator;
import com.welnorex.divinity.worldgen.HypercubeLocator;
import com.welnorex.divinity.worldgen.TheCubeLocator;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

public final class RuntimeStateEvents {

    private RuntimeStateEvents() {
    }

    public static void register() {
        // Listens on the game event bus rather than the mod bus, because server lifecycle events
        // are posted there.
        NeoForge.EVENT_BUS.addListener(RuntimeStateEvents::onServerAboutToStart);
    }

    /**
     * Runs before the new world's levels load, so the caches are empty before any locator can be
     * queried for it.
     */
    private static void onServerAboutToStart(ServerAboutToStartEvent event) {
        BelowGatewayLocator.clearRuntimeCache();
        HypercubeLocator.clearRuntimeCache();
        EdenSacredTreeLocator.clearRuntimeCache();
        TheCubeLocator.clearRuntimeCache();
        EdenExitLocator.clearRuntimeCache();
        McaDivineBloodlineCompat.clearRuntimeState();
    }
}
