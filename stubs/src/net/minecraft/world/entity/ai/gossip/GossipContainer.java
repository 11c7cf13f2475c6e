// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.ai.gossip;

import com.mojang.serialization.DynamicOps;
import java.util.UUID;
import java.util.function.Predicate;

public class GossipContainer {
    public int getReputation(UUID target, Predicate<GossipType> types) {
        return 0;
    }

    public <T> T store(DynamicOps<T> ops) {
        return null;
    }
}
