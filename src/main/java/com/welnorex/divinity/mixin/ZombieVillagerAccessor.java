/*
 * Exposes private zombie-villager cure members to the rest of the mod. Two invokers start a
 * conversion with a starter id and a delay, or finish it on a server level. Accessors read and
 * write the remaining conversion time and read the id of whoever started it.
 */
package com.welnorex.divinity.mixin;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.ZombieVillager;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ZombieVillager.class)
public interface ZombieVillagerAccessor {

    @Invoker("startConverting")
    void divinity$startConverting(@Nullable UUID starter, int delay);

    @Invoker("finishConversion")
    void divinity$finishConversion(ServerLevel level);

    @Accessor("villagerConversionTime")
    int divinity$conversionTime();

    /**
     * Reads and writes the same field as the getter above.
     */
    @Accessor("villagerConversionTime")
    void divinity$setConversionTime(int time);

    /**
     * Marked nullable, so callers must handle a conversion with no recorded starter.
     */
    @Accessor("conversionStarter")
    @Nullable
    UUID divinity$conversionStarter();
}
