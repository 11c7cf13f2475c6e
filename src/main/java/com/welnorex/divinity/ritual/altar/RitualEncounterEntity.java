/*
 * Contract for an entity that divinity$bindToRitual ties to one altar position and one ritual
 * instance id.
 */
package com.welnorex.divinity.ritual.altar;

import java.util.UUID;

import net.minecraft.core.BlockPos;

public interface RitualEncounterEntity {
    void divinity$bindToRitual(BlockPos altarPos, UUID ritualInstanceId);

    BlockPos divinity$getAltarPos();

    UUID divinity$getRitualInstanceId();
}
