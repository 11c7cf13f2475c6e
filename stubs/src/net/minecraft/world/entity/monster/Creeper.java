// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PowerableMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public class Creeper extends Monster implements PowerableMob {
    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    /**
     * Minecraft's creeper also sets its movement speed; this stub returns plain monster
     * attributes.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes();
    }

    @Override
    public boolean isPowered() {
        return false;
    }

    public boolean canDropMobsSkull() {
        return false;
    }

    public boolean isIgnited() {
        return false;
    }

    public int getSwellDir() {
        return 0;
    }

    public float getSwelling(float partialTick) {
        return 0.0F;
    }
}
