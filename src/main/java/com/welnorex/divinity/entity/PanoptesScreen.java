/*
 * Sends one PanoptesScreenPayload directly to a single player per call; the kind constants below
 * fill its first field, and param and value pass through unchanged.
 */
package com.welnorex.divinity.entity;

import com.welnorex.divinity.network.PanoptesScreenPayload;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side senders for the whole-screen effects carried by {@link
 * PanoptesScreenPayload}.
 */
public final class PanoptesScreen {

    private PanoptesScreen() {}

    /**
     * The kind codes are sparse: 1 to 4, then 11 and 12.
     */
    public static final int FADE = 1;
    public static final int FLASH = 2;
    public static final int SHAKE = 3;
    public static final int DARK = 4;
    public static final int FIGHT = 11;
    public static final int DAWN = 12;

    public static void send(ServerPlayer player, int kind, int param, float value) {
        PacketDistributor.sendToPlayer(player, new PanoptesScreenPayload(kind, param, value));
    }

    /**
     * Shorthand that forwards to the full overload with the value fixed at 0.0f.
     */
    public static void send(ServerPlayer player, int kind, int param) {
        send(player, kind, param, 0.0f);
    }
}
