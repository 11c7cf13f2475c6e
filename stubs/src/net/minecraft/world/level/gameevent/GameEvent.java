// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.gameevent;

import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public final class GameEvent {
    /**
     * Every event reference here is null, unlike the game's registered holders, so code reading
     * one from this stub gets null.
     */
    public static final Holder.Reference<GameEvent> BLOCK_CHANGE = null;
    public static final Holder.Reference<GameEvent> BLOCK_PLACE = null;
    public static final Holder.Reference<GameEvent> ENTITY_PLACE = null;
    public static final Holder.Reference<GameEvent> EXPLODE = null;
    public static final Holder.Reference<GameEvent> FLUID_PICKUP = null;
    public static final Holder.Reference<GameEvent> FLUID_PLACE = null;
    public static final Holder.Reference<GameEvent> ITEM_INTERACT_FINISH = null;
    public static final Holder.Reference<GameEvent> PRIME_FUSE = null;
    public static final Holder.Reference<GameEvent> TELEPORT = null;

    public record Context(@Nullable Entity sourceEntity, @Nullable BlockState affectedState) {
        public static Context of(@Nullable Entity entity) {
            return new Context(entity, null);
        }

        public static Context of(@Nullable BlockState state) {
            return new Context(null, state);
        }

        public static Context of(@Nullable Entity entity, @Nullable BlockState state) {
            return new Context(entity, state);
        }
    }
}
