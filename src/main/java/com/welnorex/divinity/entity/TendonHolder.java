package com.welnorex.divinity.entity;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/// Whatever fires a grappling {@link ColossusTendonEntity} — where it comes from, the
/// callbacks it reports through, and the numbers it flies by.
public interface TendonHolder {
    /**
     * May return null, so every caller has to check it before use.
     */
    @Nullable
    ColossusTendonEntity tendon();

    Vec3 tendonHand();

    void tendonCaught(LivingEntity caught);

    void tendonArrived(LivingEntity arrived);

    void tendonBack();

    void tendonOut(float length);

    boolean canHold(LivingEntity target);

    boolean isFoe(Entity entity);

    /**
     * The last four getters feed the tendon's flight; their units are set by the implementer.
     */
    float tendonRange();

    float tendonReelSpeed();

    float tendonReturnSpeed();

    float tendonCatch();
}
