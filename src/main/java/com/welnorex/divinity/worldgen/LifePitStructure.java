/*
 * Declares a config-driven Abyss structure whose generation is left to
 * AbstractAbyssProceduralStructure. It passes the fixed arguments 0 and 15 to that class, and
 * type() links it to the LIFE_PIT registry entry.
 */
package com.welnorex.divinity.worldgen;

import com.welnorex.divinity.registry.ModStructures;
import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public final class LifePitStructure extends AbstractAbyssProceduralStructure {
    public static final MapCodec<LifePitStructure> CODEC = Structure.simpleCodec(LifePitStructure::new);

    public LifePitStructure(Structure.StructureSettings settings) {
        super(settings, 0, 15);
    }

    @Override
    public StructureType<?> type() {
        return ModStructures.LIFE_PIT.get();
    }
}
