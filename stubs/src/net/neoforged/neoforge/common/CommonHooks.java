// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;

public class CommonHooks {
    /**
     * Always false here; NeoForge checks the block and mob-griefing rules.
     */
    public static boolean canEntityDestroy(Level level, BlockPos pos, LivingEntity entity) {
        return false;
    }

    public static CriticalHitEvent fireCriticalHit(Player player, Entity target, boolean vanillaCritical, float damageModifier) {
        return NeoForge.EVENT_BUS.post(new CriticalHitEvent(player, damageModifier, vanillaCritical));
    }
}
