// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.item;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class BoneMealItem extends Item {
    public BoneMealItem(Properties properties) {
        super(properties);
    }

    public static boolean applyBonemeal(ItemStack stack, Level level, BlockPos pos, @Nullable Player player) { return false; }
}
