// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EnderDragonPhaseManager {
    public EnderDragonPhaseManager(EnderDragon dragon) {
    }

    public void setPhase(EnderDragonPhase<?> phase) {
    }

    public DragonPhaseInstance getCurrentPhase() {
        return null;
    }

    public <T extends DragonPhaseInstance> T getPhase(EnderDragonPhase<T> phase) {
        return null;
    }
}
