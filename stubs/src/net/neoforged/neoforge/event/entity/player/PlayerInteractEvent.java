// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand hand;
    private final BlockPos pos;
    private final Direction face;
    private final ItemStack itemStack;
    private final Level level;

    protected PlayerInteractEvent(Player player, Level level, InteractionHand hand, ItemStack itemStack, BlockPos pos, Direction face) {
        super(player);
        this.level = level;
        this.hand = hand;
        this.itemStack = itemStack;
        this.pos = pos;
        this.face = face;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public BlockPos getPos() {
        return pos;
    }

    public Direction getFace() {
        return face;
    }

    public Level getLevel() {
        return level;
    }

    /**
     * Empty here, so the value is dropped; NeoForge keeps it as the cancelled interaction's
     * result.
     */
    public void setCancellationResult(InteractionResult result) {
    }

    public static class EntityInteract extends PlayerInteractEvent implements ICancellableEvent {
        private final Entity target;

        public EntityInteract(Player player, Level level, InteractionHand hand, ItemStack itemStack, Entity target) {
            // getPos is null here; NeoForge gives the target's block position.
            super(player, level, hand, itemStack, null, null);
            this.target = target;
        }

        public Entity getTarget() {
            return target;
        }
    }

    public static class EntityInteractSpecific extends PlayerInteractEvent implements ICancellableEvent {
        private final Entity target;

        public EntityInteractSpecific(Player player, Level level, InteractionHand hand, ItemStack itemStack, Entity target) {
            super(player, level, hand, itemStack, null, null);
            this.target = target;
        }

        public Entity getTarget() {
            return target;
        }
    }

    public static class RightClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        public RightClickBlock(Player player, Level level, InteractionHand hand, ItemStack itemStack, BlockPos pos, Direction face) {
            super(player, level, hand, itemStack, pos, face);
        }
    }

    public static class RightClickItem extends PlayerInteractEvent implements ICancellableEvent {
        public RightClickItem(Player player, Level level, InteractionHand hand, ItemStack itemStack) {
            // getPos is null here; NeoForge gives the player's block position.
            super(player, level, hand, itemStack, null, null);
        }
    }

    public static class LeftClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        private final Action action;

        public LeftClickBlock(Player player, Level level, BlockPos pos, Direction face, Action action) {
            // Hand and stack are null here; NeoForge uses the main hand and its item.
            super(player, level, null, null, pos, face);
            this.action = action;
        }

        public Action getAction() {
            return action;
        }

        public enum Action {
            ABORT
        }
    }
}
