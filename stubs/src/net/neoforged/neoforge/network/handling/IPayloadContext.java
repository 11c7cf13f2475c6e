// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();
}
