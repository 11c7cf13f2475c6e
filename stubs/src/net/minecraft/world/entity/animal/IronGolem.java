// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.Crackiness;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public class IronGolem extends AbstractGolem implements NeutralMob {
    public IronGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
    }

    /**
     * Bare mob attributes here; Minecraft's golem also sets health, speed, knockback resistance
     * and attack damage.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes();
    }

    public int getAttackAnimationTick() {
        return 0;
    }

    public int getOfferFlowerTick() {
        return 0;
    }

    public Crackiness.Level getCrackiness() {
        return Crackiness.Level.NONE;
    }

    public void setPlayerCreated(boolean playerCreated) {
    }
}
