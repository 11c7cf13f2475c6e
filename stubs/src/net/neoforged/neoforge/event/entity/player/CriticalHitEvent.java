// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class CriticalHitEvent extends PlayerEvent {
    private final float damageMultiplier;
    private final boolean criticalHit;

    public CriticalHitEvent(Player player, float damageMultiplier, boolean criticalHit) {
        super(player);
        this.damageMultiplier = damageMultiplier;
        this.criticalHit = criticalHit;
    }

    public float getDamageMultiplier() {
        return damageMultiplier;
    }

    public boolean isCriticalHit() {
        return criticalHit;
    }
}
