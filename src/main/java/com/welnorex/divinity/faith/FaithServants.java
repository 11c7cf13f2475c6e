package com.welnorex.divinity.faith;

import com.welnorex.divinity.compat.mca.McaFaithCompat;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.npc.Villager;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Servants of the faith: telling guards apart (MCA's and Guard Villagers'), giving guards
 * their prayer, and removing mobs that were only called.
 */
@EventBusSubscriber(modid = "divinity")
public final class FaithServants {

    private FaithServants() {}

    /** Whether this is Guard Villagers' guard, matched by its entity type id. */
    public static boolean isGuardVillagersGuard(Entity entity) {
        ResourceLocation type = EntityType.getKey(entity.getType());
        // Only the exact id guardvillagers:guard matches.
        return "guardvillagers".equals(type.getNamespace()) && "guard".equals(type.getPath());
    }

    /** Jobs that make a believer a guard: any Guard Villagers job, or MCA's {@code guard} and
     *  {@code archer}. */
    public static boolean isGuardJob(String job) {
        // job must not be null. Any job in the guardvillagers namespace counts.
        return job.startsWith("guardvillagers:") || job.equals("mca:guard") || job.equals("mca:archer");
    }

    /** A mob that is an MCA guard or a Guard Villagers guard. */
    public static boolean isGuard(Entity entity) {
        return entity instanceof Mob && (McaFaithCompat.isGuard(entity) || isGuardVillagersGuard(entity));
    }

    /** Gives a joining goal-driven guard that is not a villager his prayer. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Villagers are left out, so they never receive this goal.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof PathfinderMob mob)
                || !isGuard(mob) || mob instanceof Villager) return;

        // A guard walked by his brain rather than by goals gets no prayer goal.
        if (mob.getBrain().checkMemory(MemoryModuleType.WALK_TARGET,
                MemoryStatus.REGISTERED)) return;
        // Priority 0 is the goal selector's highest.
        mob.goalSelector.addGoal(0, new FaithPrayers.Pray(mob));
    }

    /**
     * A called mob still in the world vanishes in a puff, checked once a second.
     */
    @SubscribeEvent
    public static void onCalledTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Mob mob)) return;
        // Running only on ticks where tickCount % 20 == 13 limits the check to once a second. A
        // tagged mob therefore lasts at most 20 ticks after being tagged.
        if (mob.tickCount % 20 != 13 || mob.level().isClientSide()
                || !mob.getPersistentData().hasUUID(CALLED)) return;
        // Particles need a ServerLevel, but the discard happens either way.
        if (mob.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.POOF,
                    mob.getX(), mob.getY() + mob.getBbHeight() * 0.5, mob.getZ(),
                    12, 0.3, mob.getBbHeight() * 0.3, 0.3, 0.02);
        }
        mob.discard();
    }

    /** A called mob loaded from disk is refused the world. */
    @SubscribeEvent
    public static void onCalledLoaded(EntityJoinLevelEvent event) {
        // Only a UUID under the key counts; any other value stored there is ignored.
        if (!event.loadedFromDisk() || event.getLevel().isClientSide()
                || !(event.getEntity() instanceof Mob mob)
                || !mob.getPersistentData().hasUUID(CALLED)) return;
        // Cancelling the join keeps called mobs from surviving a save and reload.
        event.setCanceled(true);
    }

    /** Persistent-data key holding the UUID of whoever called the mob. */
    static final String CALLED = "divinity_called_by";

}
