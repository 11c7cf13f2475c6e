// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    public boolean canFallInLove() {
        return false;
    }

    public boolean isInLove() {
        return false;
    }

    public void setInLove(Player player) {
    }
}
