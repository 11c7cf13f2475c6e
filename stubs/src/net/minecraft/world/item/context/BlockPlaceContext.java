// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.item.context;

import javax.annotation.Nullable;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

/**
 * canPlace and replacingClickedOnBlock always give false, and getNearestLookingDirection gives
 * null; Minecraft works these out from the click.
 */
public class BlockPlaceContext extends UseOnContext {
    public BlockPlaceContext(@Nullable Player player, InteractionHand hand, ItemStack itemStack, BlockHitResult hitResult) {
        super(player == null ? null : player.level(), player, hand, itemStack, hitResult);
    }

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
    }

    public boolean canPlace() { return false; }
    public Direction getNearestLookingDirection() { return null; }
    public boolean replacingClickedOnBlock() { return false; }
}
