/*
 * Declares a config-driven Abyss structure whose generation is left to
 * AbstractAbyssProceduralStructure. It passes the fixed arguments 2 and 7 to that class, and
 * type() links it to the LONE_ROOM registry entry.
 */
package com.welnorex.divinity.worldgen;

import com.welnorex.divinity.registry.ModStructures;
import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public final class LoneRoomStructure extends AbstractAbyssProceduralStructure {
    public static final MapCodec<LoneRoomStructure> CODEC = Structure.simpleCodec(LoneRoomStructure::new);

    public LoneRoomStructure(Structure.StructureSettings settings) {
        super(settings, 2, 7);
    }

    @Override
    public StructureType<?> type() {
        return ModStructures.LONE_ROOM.get();
    }
}
