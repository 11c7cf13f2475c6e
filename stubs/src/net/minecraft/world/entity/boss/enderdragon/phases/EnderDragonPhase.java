// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.boss.enderdragon.phases;

public class EnderDragonPhase<T extends DragonPhaseInstance> {
    public static final EnderDragonPhase<DragonChargePlayerPhase> CHARGING_PLAYER = new EnderDragonPhase<>();
}
