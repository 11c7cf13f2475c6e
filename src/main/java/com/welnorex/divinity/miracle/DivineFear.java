package com.welnorex.divinity.miracle;

import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.ascension.DeityAscensionEvents;
import com.welnorex.divinity.ascension.DivineAbilities;
import com.welnorex.divinity.ascension.DivineEntityState;

import java.util.EnumSet;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The fear of a living god: hostile mobs flee from a deity nearby, unless they are strong enough
 * for the god's stage or the god has hit them recently.
 *
 * <p>Hostile mobs from outside this mod get a Flee goal when they join a level. A god hitting a
 * creature marks it as provoked for a while; provoked creatures don't flee and may attack the
 * god ({@link #mayAggro}).</p>
 */
@EventBusSubscriber(modid = "divinity")
public final class DivineFear {
    private DivineFear() {}

    /** How long a creature hit by a god stays provoked. */
    private static final long PROVOKED_TICKS = 600L;

    /**
     * Holds the god's UUID, not the player, so only that same god counts as the provoker.
     */
    private record Provocation(UUID god, long until) {}

    /** Memory only; weak keys let gone creatures drop out. */
    private static final Map<LivingEntity, Provocation> PROVOKED = new WeakHashMap<>();

    /**
     * Whether a creature is too strong to fear a god of this stage: bosses always, others when
     * their max health is above the stage's threshold.
     */
    public static boolean strong(LivingEntity creature, AscensionStage stage) {
        // Bosses are strong at every stage.
        if (creature.getType().is(Tags.EntityTypes.BOSSES)) return true;
        // Example: a 20-health creature fears a DEITY (20 ≤ 60), while a 100-health one fears only
        // a CREATIVITY god and up. Any other stage gets 0, so every creature with health above 0
        // counts as strong against it.
        float threshold = switch (stage) {
            case DEITY -> 60;
            case CREATIVITY -> 200;
            case TRUE_DEITY -> 1000;
            default -> 0;
        };
        // Strictly above: health equal to the threshold still fears.
        return creature.getMaxHealth() > threshold;
    }

    /**
     * The radius of a god's presence: a base growing with the ascension, scaled by the square
     * root of the god's size.
     */
    public static double radius(Player god) {
        // CREATIVITY and TRUE_DEITY get their own base; every other stage gets 12.
        double base = switch (AscensionState.getStage(god)) {
            default -> 12.0;
            case CREATIVITY -> 16.0;
            case TRUE_DEITY -> 24.0;
        };
        // Scales below 1 count as 1. Example: a DEITY at scale 4 reaches 12 × 2 = 24 blocks.
        return base * Math.sqrt(Math.max(1.0, god.getScale()));
    }

    /** Whether the creature was recently provoked by this very god. */
    public static boolean provoked(LivingEntity creature, LivingEntity god) {
        Provocation p = PROVOKED.get(creature);
        // until is inclusive. The provocation lapses once the creature's level passes it.
        return p != null && p.god().equals(god.getUUID())
                && creature.level().getGameTime() <= p.until();
    }

    /**
     * The aggro-gate, for a creature about to target a god: its own or tagged targets always;
     * otherwise only when the creature is strong enough or the god provoked it.
     */
    public static boolean mayAggro(LivingEntity creature, LivingEntity god, boolean ownOrTagged) {
        if (ownOrTagged) return true;
        if (god instanceof Player player) {
            return strong(creature, DivineEntityState.getStage(player)) || provoked(creature, player);
        }
        return false;
    }

    /** A deity damaging a non-player creature provokes it. */
    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        LivingEntity target = event.getEntity();
        // Projectiles count too, since the source's entity is the one causing the damage.
        if (target.level().isClientSide()
                || target instanceof Player
                || !(event.getSource().getEntity() instanceof Player god)
                || !DivineEntityState.isDeity(god)) return;
        // A new hit overwrites the earlier one, so a creature is provoked by at most one god, the
        // latest.
        PROVOKED.put(target, new Provocation(god.getUUID(), target.level().getGameTime() + PROVOKED_TICKS));
    }

    /** Every 40 ticks, clears the current aggro of non-Divinity creatures on a deity. */
    @SubscribeEvent
    public static void onGodTick(PlayerTickEvent.Post event) {
        Player god = event.getEntity();
        if (god.level().isClientSide() || god.tickCount % 40 != 0 || !DivineEntityState.isDeity(god)) return;
        DeityAscensionEvents.clearCurrentNonDivinityAggro(god);
    }

    /** Hostile pathfinding mobs from outside this mod get a Flee goal at priority 1. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof PathfinderMob mob)) return;
        // Only pathfinding Enemy mobs get the goal, and entity types in the divinity namespace
        // never do.
        if (!(mob instanceof Enemy) || "divinity".equals(EntityType.getKey(mob.getType()).getNamespace())) return;
        // Priority 1 runs ahead of goals with higher numbers; the MOVE flag keeps other movement
        // goals from running alongside it.
        mob.goalSelector.addGoal(1, new Flee(mob));
    }

    /** A mob walks away from a god it fears. */
    static final class Flee extends Goal {
        private final PathfinderMob mob;
        private final boolean brain;
        private Player god;
        private Path path;
        private WalkTarget walk;
        private int cooldown;
        Flee(PathfinderMob mob) {
            this.mob = mob;
            // Mobs with a registered walk-target memory are steered through their brain; others
            // through the navigator.
            this.brain = mob.getBrain().checkMemory(MemoryModuleType.WALK_TARGET, MemoryStatus.REGISTERED);
            setFlags(EnumSet.of(Goal.Flag.MOVE));
        }
        /** Horizontal and vertical reach tried in turn when looking for a spot away from the god. */
        private static final int[][] REACHES = {{16, 7}, {8, 4}, {4, 3}};

        @Override
        public boolean canUse() {
            // cooldown starts at 0, so the first call searches at once.
            if (--cooldown > 0) return false;
            cooldown = 5 + mob.getRandom().nextInt(6); // look again after 5 to 10 ticks
            god = feared();
            if (god == null) return false;
            // Runs before the cloak check, so a feared god is dropped as target even while
            // cloaked.
            if (mob.getTarget() == god) {
                mob.setTarget(null);
                if (brain) mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
            }
            if (DivineAbilities.cloaked(god)) return false; // a cloaked god isn't fled from
            for (int[] reach : REACHES) {
                Vec3 away = DefaultRandomPos.getPosAway(mob, reach[0], reach[1], god.position());
                // Spots no farther from the god than the mob is now are skipped.
                if (away == null || god.distanceToSqr(away) <= god.distanceToSqr(mob)) continue;
                Path p = mob.getNavigation().createPath(away.x, away.y, away.z, 0);
                if (p == null) continue;
                path = p;
                // Fleeing speed is 1.25 times the base factor.
                walk = new WalkTarget(away, (float) (1.25 * speed()), 1);
                return true;
            }
            return false;
        }

        /** The base speed factor for fleeing. */
        private double speed() {
            return 1.0;
        }

        /** Keep fleeing while the god is alive, uncloaked, unprovoking and near, until arrived. */
        @Override
        public boolean canContinueToUse() {
            boolean arrived = brain
                    ? walk == null || mob.position().distanceToSqr(walk.getTarget().currentPosition()) < 2.25
                    : mob.getNavigation().isDone();
            if (god == null || !god.isAlive() || arrived || DivineAbilities.cloaked(god)
                    || DivineFear.provoked(mob, god)) return false;
            // Fleeing starts inside the radius but goes on up to 4 blocks beyond it. For a DEITY
            // at scale 1, it starts within 12 and goes on to 16.
            double radius = DivineFear.radius(god) + 4;
            return god.distanceToSqr(mob) < radius * radius;
        }

        /** Brain mobs get the walk target; others follow the found path. */
        @Override
        public void start() {
            if (brain) mob.getBrain().setMemory(MemoryModuleType.WALK_TARGET, walk);
            else mob.getNavigation().moveTo(path, 1.25 * speed());
        }

        /**
         * Brain mobs get their walk target back if something replaced it; navigator mobs run
         * faster while the god is within 7 blocks.
         */
        @Override
        public void tick() {
            if (brain) {
                // Compared by reference: any other walk target, even an equal one, is replaced.
                if (mob.getBrain().getMemory(MemoryModuleType.WALK_TARGET).orElse(null) != walk) {
                    mob.getBrain().setMemory(MemoryModuleType.WALK_TARGET, walk);
                }
                return;
            }
            mob.getNavigation().setSpeedModifier(
                    (god != null && god.distanceToSqr(mob) < 49 ? 1.45 : 1.15) * speed());
        }

        @Override
        public void stop() {
            // Only our own walk target is erased, so another behaviour's target survives.
            if (brain && walk != null && mob.getBrain().getMemory(MemoryModuleType.WALK_TARGET).orElse(null) == walk) {
                mob.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            }
            god = null;
            path = null;
            walk = null;
        }

        /** The nearest deity in radius that this creature fears, or {@code null}. */
        private Player feared() {
            if (!(mob.level() instanceof ServerLevel level)) return null;
            Player best = null;
            double bestD = Double.MAX_VALUE;
            for (Player player : level.players()) {
                if (!player.isAlive() || player.isSpectator() || !DivineEntityState.isDeity(player)) continue;
                double radius = DivineFear.radius(player);
                double d = player.distanceToSqr(mob);
                // Distances are compared squared, like the radius.
                if (d > radius * radius || d >= bestD) continue; // out of reach, or not the nearest
                if (!DivineFear.strong(mob, AscensionState.getStage(player)) && !DivineFear.provoked(mob, player)) {
                    best = player;
                    bestD = d;
                }
            }
            return best;
        }
    }
}
