// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.common.damagesource;

import net.minecraft.world.damagesource.DamageSource;

public class DamageContainer {
    private final DamageSource source;
    private final float originalDamage;
    private float newDamage;
    private float blockedDamage;

    public DamageContainer(DamageSource source, float originalDamage) {
        this.source = source;
        this.originalDamage = originalDamage;
        this.newDamage = originalDamage;
    }

    public DamageSource getSource() {
        return source;
    }

    public float getOriginalDamage() {
        return originalDamage;
    }

    public float getNewDamage() {
        return newDamage;
    }

    public void setNewDamage(float newDamage) {
        this.newDamage = newDamage;
    }

    public float getBlockedDamage() {
        return blockedDamage;
    }

    /**
     * Functions are dropped here, so no reduction changes; NeoForge keeps each one and applies it
     * when computing that reduction.
     */
    public void addModifier(Reduction reduction, IReductionFunction function) {
    }

    public void setPostAttackInvulnerabilityTicks(int ticks) {
    }

    public enum Reduction {
        INVULNERABILITY,
        ARMOR,
        ENCHANTMENTS,
        MOB_EFFECTS,
        ABSORPTION,
        INNATE_RESISTANCE
    }
}
