package com.welnorex.divinity.item;

import com.welnorex.divinity.worldgen.AbyssDimensions;
import com.welnorex.divinity.worldgen.HypercubeBeacon;
import com.welnorex.divinity.worldgen.HypercubeState;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Stolen Gaze: a compass that, in the Abyss, points either at the gate or
 * at the throne. {@link StolenGazeEvents} pushes its target to the holder.
 */
public final class StolenGazeItem extends Item {

    public StolenGazeItem(Properties properties) {
        super(properties);
    }

    /**
     * The throne while the Hypercube state is on the throne, otherwise the
     * gate; null outside the Abyss.
     */
    public static @Nullable Vec3 target(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        if (!level.dimension().equals(AbyssDimensions.THE_ABYSS)) return null;
        // Chosen again on every call from the game time, so the target can switch between throne
        // and gate while held; the tick handler hears that switch as a turn.
        return HypercubeState.get(level).onThrone(level.getGameTime())
                ? HypercubeBeacon.throne(level) : HypercubeBeacon.gate(level);
    }
}
