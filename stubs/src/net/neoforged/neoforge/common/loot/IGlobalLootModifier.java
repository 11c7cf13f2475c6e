// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.common.loot;

import com.mojang.serialization.MapCodec;

public interface IGlobalLootModifier {
    MapCodec<? extends IGlobalLootModifier> codec();
}
