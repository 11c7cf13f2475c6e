/*
 * Declares a config-driven Abyss structure whose generation is left to
 * AbstractAbyssProceduralStructure. It passes the fixed arguments 1 and 23 to that class, and
 * type() links it to the MONSTER_SPHERE registry entry.
 */
package com.welnorex.divinity.worldgen;

import com.welnorex.divinity.registry.ModStructures;
import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public final class MonsterSphereStructure extends AbstractAbyssProceduralStructure {
    public static final MapCodec<MonsterSphereStructure> CODEC = Structure.simpleCodec(MonsterSphereStructure::new);

    public MonsterSphereStructure(Structure.StructureSettings settings) {
        super(settings, 1, 23);
    }

    @Override
    public StructureType<?> type() {
        return ModStructures.MONSTER_SPHERE.get();
    }
}
