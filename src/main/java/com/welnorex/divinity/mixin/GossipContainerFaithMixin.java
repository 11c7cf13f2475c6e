/*
 * Gives a gossip container a weak link to its owner, set through
 * FaithReputation.Owned.divinity$own, and adds FaithReputation.extra for that owner to each
 * getReputation result; a container never given an owner, or whose owner has been collected,
 * returns the plain gossip value.
 */
package com.welnorex.divinity.mixin;

import com.welnorex.divinity.faith.FaithReputation;

import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.gossip.GossipContainer;
import net.minecraft.world.entity.ai.gossip.GossipType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mirrors the worship link into gossip: the container remembers its owning entity, and
 * getReputation adds the faith-based extra reputation from FaithReputation to the gossip result.
 */
@Mixin(GossipContainer.class)
public abstract class GossipContainerFaithMixin implements FaithReputation.Owned {
    /**
     * Held weakly so the container does not keep its entity from being collected; it stays null
     * until divinity$own runs.
     */
    @Unique private WeakReference<Entity> divinity$owner;

    @Override
    public void divinity$own(Entity owner) { divinity$owner = new WeakReference<>(owner); }

    @Override
    public Entity divinity$owner() { return divinity$owner == null ? null : divinity$owner.get(); }

    @Inject(method = "getReputation", at = @At("RETURN"), cancellable = true)
    private void divinity$faith(UUID target, Predicate<GossipType> types,
            CallbackInfoReturnable<Integer> cir) {
        Entity owner = divinity$owner();
        if (owner == null) return;
        int extra = FaithReputation.extra(owner, target, types);
        // Zero extra leaves the vanilla return value untouched; otherwise the extra is added to it
        // as a plain int.
        if (extra != 0) cir.setReturnValue(cir.getReturnValue() + extra);
    }
}
