// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.monster.warden;

import java.util.function.BiConsumer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.DynamicGameEventListener;

public class Warden extends Monster {
    public Warden(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /**
     * Plain monster attributes here; Minecraft's warden sets its own health, speed, knockback
     * resistance, attack knockback and damage.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Brain<Warden> getBrain() {
        return (Brain<Warden>) super.getBrain();
    }

    public float getTendrilAnimation(float partialTick) {
        return 0.0F;
    }

    public float getHeartAnimation(float partialTick) {
        return 0.0F;
    }

    public void updateDynamicGameEventListener(BiConsumer<DynamicGameEventListener<?>, ServerLevel> listenerConsumer) {
    }

    public void clearAnger(Entity entity) {
    }

    public void setAttackTarget(LivingEntity target) {
    }
}
