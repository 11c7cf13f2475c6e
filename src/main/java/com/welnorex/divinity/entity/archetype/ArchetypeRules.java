package com.welnorex.divinity.entity.archetype;

import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.entity.PanoptesEchoEntity;
import com.welnorex.divinity.entity.PanoptesEntity;
import com.welnorex.divinity.entity.PanoptesFragmentEntity;
import com.welnorex.divinity.registry.ModDamageTypes;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Shared rules and effects for Archetype mobs: who they may hunt and harm, which
 * damage they ignore, how they recover from walls and falls, and their particle
 * and sound effects.
 */
final class ArchetypeRules {

    static final double HEALTH = 300_000.0;
    static final double SCALE = 1.35;
    static final double KNOCKBACK_RESISTANCE = 0.6;
    static final double FOLLOW_RANGE = 96.0;
    /** Ticks an Archetype spends unfolding before it acts. */
    static final int UNFOLD_TICKS = 16;
    /** Entity tag marking an arrow shot in an Archetype volley. */
    static final String ARROW_TAG = "divinity.archetype_arrow";
    static final float ARROW_DAMAGE = 2000f;

    static final int MAX_FALL = 4;
    /**
     * sqrt(2.04) ≈ 1.428, minus 0.6 gives about 0.83 blocks of horizontal inflation on each side.
     */
    static final double MELEE_REACH = Math.sqrt(2.04) - 0.6;
    static final double MELEE_REACH_UP = 0.75;
    /** Radius of the tether around the realm centre. */
    static final int STROLL_RADIUS = 40;

    /** Gold dust, and its pale accent. */
    static final DustParticleOptions GOLD_DUST = new DustParticleOptions(new Vector3f(0.91f, 0.78f, 0.42f), 1.3f);
    static final DustParticleOptions WHITE_GOLD = new DustParticleOptions(new Vector3f(1.0f, 0.95f, 0.8f), 0.9f);

    private ArchetypeRules() {
    }

    static AttributeSupplier.Builder attributes(AttributeSupplier.Builder vanilla, double speed, double damage) {
        return vanilla
                .add(Attributes.MAX_HEALTH, HEALTH)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.ARMOR_TOUGHNESS, 0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6)
                .add(Attributes.FOLLOW_RANGE, FOLLOW_RANGE)
                .add(Attributes.MOVEMENT_SPEED, speed)
                .add(Attributes.ATTACK_DAMAGE, damage)
                .add(Attributes.STEP_HEIGHT, 1.0)
                .add(Attributes.SCALE, SCALE);
    }

    /** Spawn setup the variants share: never despawns, never picks up or drops loot. */
    static void init(Mob mob) {
        // Persistence keeps it from despawning when players are far away.
        mob.setPersistenceRequired();
        mob.setCanPickUpLoot(false);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            mob.setDropChance(slot, 0.0f);
        }
    }

    /**
     * Whether an Archetype may strike {@code player}: a living, non-spectator player
     * who has not become a true deity.
     */
    static boolean canHarm(Player player) {
        // Players at the true-deity stage are never harmed.
        return player.isAlive() && !player.isSpectator()
                && AscensionState.getStage(player) != AscensionStage.TRUE_DEITY;
    }

    /**
     * May {@code hunter} hunt {@code target}? Only a harmable player in the same
     * level, within follow range and, for an Archetype, inside its realm.
     */
    static boolean canHunt(Mob hunter, @Nullable LivingEntity target) {
        // A null target fails the instanceof test, so it is rejected too.
        if (!(target instanceof Player player) || player.level() != hunter.level() || !canHarm(player)) {
            return false;
        }
        double range = hunter.getAttributeValue(Attributes.FOLLOW_RANGE);
        // Squared distances are compared, avoiding a square root.
        if (hunter.distanceToSqr(player) > range * range) {
            return false;
        }
        // Hunters that are not Archetypes skip the realm check.
        return !(hunter instanceof Archetype archetype)
                || archetype.archetypeCore().inRealm(player.getX(), player.getY(), player.getZ());
    }

    /** The target if it may be hunted, otherwise {@code null}; a {@code null} target passes through. */
    @Nullable
    static LivingEntity admissible(Mob hunter, @Nullable LivingEntity target) {
        // A null target is returned as null, keeping "no target" valid.
        return target != null && !canHunt(hunter, target) ? null : target;
    }

    /** Nearest prey within perception under {@link #canHunt}, or {@code null}. */
    @Nullable
    static Player findPrey(Mob hunter) {
        Player best = null;
        double bestDist = Double.MAX_VALUE;

        for (Player player : hunter.level().players()) {
            if (!canHunt(hunter, player)) {
                continue;
            }
            double dist = hunter.distanceToSqr(player);
            // A strict comparison means ties keep the earlier player in the level's list.
            if (dist < bestDist) {
                bestDist = dist;
                best = player;
            }
        }

        return best;
    }

    /** False while an Archetype is still unfolding. */
    static boolean awake(Mob mob) {
        // Non-Archetype mobs always count as awake.
        return !(mob instanceof Archetype archetype) || archetype.archetypeCore().unfold <= 0;
    }

    /** True for Panoptes's side: an Archetype, Panoptes itself, and its echoes and fragments. */
    static boolean servesPanoptes(@Nullable Entity entity) {
        return entity instanceof Archetype
                || entity instanceof PanoptesEntity
                || entity instanceof PanoptesEchoEntity
                || entity instanceof PanoptesFragmentEntity;
    }

    /**
     * Damage an Archetype ignores: Panoptes unmaking, falls, fire, drowning,
     * suffocation and cramming, and anything dealt by Panoptes's side. A generic
     * kill always goes through.
     */
    static boolean rejects(DamageSource source) {
        // Checked first so a generic kill goes through even when its entity serves Panoptes.
        if (source.is(DamageTypes.GENERIC_KILL)) {
            return false;
        }
        if (source.is(ModDamageTypes.PANOPTES_UNMAKING)
                || source.is(DamageTypeTags.IS_FALL)
                || source.is(DamageTypeTags.IS_FIRE)
                || source.is(DamageTypes.DROWN)
                || source.is(DamageTypes.IN_WALL)
                || source.is(DamageTypes.CRAMMING)) {
            return true;
        }
        // Both the causing and the direct entity are checked, so an arrow shot by Panoptes's side
        // is ignored whoever fired it.
        return servesPanoptes(source.getEntity()) || servesPanoptes(source.getDirectEntity());
    }

    /**
     * One strike on {@code target} with Panoptes-unmaking damage and optional
     * knockback. Never lands on Panoptes's side or on a player {@link #canHarm}
     * refuses. Returns whether the hit landed.
     */
    static boolean strike(Mob self, Entity target, float damage, double knockback) {
        // Only the server strikes. On the client this always returns false.
        if (!(target instanceof LivingEntity living) || !(self.level() instanceof ServerLevel level)) {
            return false;
        }
        if (servesPanoptes(living)) {
            return false;
        }

        if (living instanceof Player player && !canHarm(player)) {
            return false;
        }

        boolean struck = living.hurt(ModDamageTypes.panoptesUnmaking(self), damage);

        if (struck) {
            if (knockback > 0.0) {
                float yaw = self.getYRot() * Mth.DEG_TO_RAD;
                // These are the same arguments vanilla uses for a player attack, so the target is
                // pushed the way the mob is facing.
                living.knockback(knockback, Mth.sin(yaw), -Mth.cos(yaw));
                // Marks the velocity change for sending to clients, so the knockback shows at
                // once.
                living.hurtMarked = true;
            }

            self.setLastHurtMob(living);
            // Effects appear just above the target's mid-height.
            Vec3 at = living.position().add(0.0, living.getBbHeight() * 0.55, 0.0);
            level.sendParticles(GOLD_DUST, at.x, at.y, at.z, 8, 0.25, 0.3, 0.25, 0.0);
            level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 3, 0.15, 0.2, 0.15, 0.04);
        }

        return struck;
    }

    /**
     * Whether {@code target} is within melee reach: vanilla melee range, or, when
     * the mob flies or the target is off the ground, the mob's slightly inflated
     * bounding box touching the target's hitbox.
     */
    static boolean inReach(Mob mob, LivingEntity target) {
        // A grounded mob against a grounded target uses vanilla range only.
        if (mob.isWithinMeleeAttackRange(target)) {
            return true;
        }
        if (!ArchetypeFlight.flying(mob) && target.onGround()) {
            return false;
        }
        return mob.getBoundingBox().inflate(MELEE_REACH, MELEE_REACH_UP, MELEE_REACH)
                .intersects(target.getHitbox());
    }

    /** An arrow tagged as part of an Archetype volley. */
    static boolean isArchetypeArrow(@Nullable Entity entity) {
        return entity instanceof AbstractArrow && entity.getTags().contains(ARROW_TAG);
    }

    /** Panoptes-unmaking damage from {@code arrow}, credited to its owner or else the arrow itself. */
    static DamageSource arrowSource(AbstractArrow arrow) {
        Entity shooter = arrow.getOwner();
        return new DamageSource(
                arrow.level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                        .getHolderOrThrow(ModDamageTypes.PANOPTES_UNMAKING),
                arrow,
                shooter != null ? shooter : arrow);
    }

    /**
     * A clear, dry footing at {@code (x, z)}, searched straight down from
     * {@code topY} no more than {@code maxDrop} blocks; {@code null} if the column
     * gives none.
     */
    @Nullable
    static Vec3 standingSpot(Mob mob, double x, double topY, double z, int maxDrop) {
        Level level = mob.level();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(
                Mth.floor(x), Mth.floor(topY), Mth.floor(z));
        // Clamped so the block below never drops under the minimum build height. Rows from
        // floor(topY) down to floor(topY) - maxDrop are checked, e.g. 74 down to 58 for maxDrop
        // 16.
        int bottom = Math.max(level.getMinBuildHeight() + 1, pos.getY() - maxDrop);
        BlockPos.MutableBlockPos below = new BlockPos.MutableBlockPos();

        while (pos.getY() >= bottom) {
            below.setWithOffset(pos, Direction.DOWN);
            // The footing must have a sturdy top face, so slabs, fences and similar blocks can
            // qualify only if their top is full.
            if (level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
                // x and z keep their fractions while y is the integer top of the supporting block.
                Vec3 at = new Vec3(x, pos.getY(), z);
                AABB box = mob.getDimensions(mob.getPose()).makeBoundingBox(at);
                // Dry land only: no standing in fluid.
                if (level.noCollision(mob, box) && !level.containsAnyLiquid(box)) {
                    return at;
                }
            }
            pos.move(Direction.DOWN);
        }

        return null;
    }

    /** An Archetype may only stand inside its own realm. */
    static boolean mayStand(Mob mob, Vec3 at) {
        return !(mob instanceof Archetype archetype) || archetype.archetypeCore().inRealm(at.x, at.y, at.z);
    }

    static void serverTick(Mob mob) {
        if (!(mob.level() instanceof ServerLevel level)) {
            return;
        }

        if (mob instanceof Archetype archetype) {
            if (mob.isAlive()) {
                ArchetypeCore core = archetype.archetypeCore();

                if (core.unfold > 0) {
                    core.unfold--;
                    // The decrement comes first, so the bursts run at unfold 14, 12 … 0, giving
                    // progress 0.125 up to 1.0. After a rescue the unfold is 8, so the band starts
                    // at 1 - 6/16 = 0.625.
                    if (core.unfold % 2 == 0) {
                        riseFx(level, mob, 1.0f - core.unfold / (float) UNFOLD_TICKS);
                    }
                }

                boolean bounded = core.bounded();
                // Set only when no restriction exists, so an existing one is never replaced.
                if (bounded && !mob.hasRestriction()) {
                    // Re-tether a bounded Archetype to its realm centre.
                    mob.restrictTo(BlockPos.containing(core.realm.x, core.realmFloor, core.realm.z), STROLL_RADIUS);
                }

                // Stuck in a wall for too long: a bounded Archetype is moved to open
                // ground, otherwise it vanishes.
                core.wallTicks = mob.isInWall() ? core.wallTicks + 1 : 0;
                // 60 ticks is three seconds at 20 ticks a second.
                if (core.wallTicks > 60) {
                    // The counter resets before the rescue, so another attempt needs a further 61
                    // ticks in a wall.
                    core.wallTicks = 0;
                    // Short-circuit: an unbounded Archetype never attempts a rescue and is
                    // vanished at once. The return skips the flight record and act sync for the
                    // discarded mob.
                    if (!bounded || !rescue(level, mob)) {
                        vanish(level, mob);
                        return;
                    }
                }

                // Fallen far below its realm floor or into the void: the same answer.
                boolean fell = bounded
                        ? mob.getY() < core.realmFloor - 24.0
                        : mob.getY() < level.getMinBuildHeight() - 16;
                if (fell && (!bounded || !rescue(level, mob))) {
                    vanish(level, mob);
                }
            }

            ArchetypeFlight.record(mob);
            ArchetypeCore core = archetype.archetypeCore();
            // The core is read again here so the interrupt also runs on the tick the mob died.
            if (!mob.isAlive() && core.phase != ArchetypeAct.IDLE) {
                // Died mid-special: cancel the special that was running.
                ArchetypeSpecials.interrupt(mob, core);
            }
            // Sync the current act to clients; while unfolding the phase is 1.
            int phase = core.unfold > 0 ? ArchetypeAct.UNFOLD : core.phase;
            archetype.setArchetypeAct(ArchetypeAct.encode(phase, core.airborne, core.serial));
        }
    }

    /** @return whether a clear spot was found and the Archetype moved to it. */
    private static boolean rescue(ServerLevel level, Mob mob) {
        Vec3 spot = ArchetypeFlight.nearestGround(level, mob);
        // The cast holds because rescue is only reached from the Archetype branch of serverTick.
        ArchetypeCore realm = ((Archetype) mob).archetypeCore();

        // No ground nearby: a bounded Archetype tries random columns around its
        // realm centre.
        if (spot == null && realm.bounded()) {
            for (int attempt = 0; attempt < 8 && spot == null; attempt++) {
                // Up to ±15 blocks around the realm centre. The search runs from realmFloor + 10
                // down to realmFloor - 6.
                double ax = realm.realm.x + (mob.getRandom().nextDouble() - 0.5) * 30.0;
                double az = realm.realm.z + (mob.getRandom().nextDouble() - 0.5) * 30.0;
                Vec3 found = standingSpot(mob, ax, realm.realmFloor + 10.0, az, 16);
                if (found != null && mayStand(mob, found)) {
                    spot = found;
                }
            }
        }
        // Still nothing: fall back to just above the realm centre.
        if (spot == null && realm.bounded()) {
            // Because this fallback always yields a spot, rescue always returns true for a bounded
            // Archetype, so only an unbounded one is ever vanished by the wall and fall checks.
            spot = new Vec3(realm.realm.x, realm.realmFloor + 2.0, realm.realm.z);
        }

        if (spot == null) {
            return false;
        }
        mob.teleportTo(spot.x, spot.y, spot.z);
        mob.setDeltaMovement(Vec3.ZERO);
        mob.resetFallDistance();
        mob.getNavigation().stop();
        ArchetypeCore core = ((Archetype) mob).archetypeCore();
        // Take wing if still well above ground, otherwise land if airborne.
        if (ArchetypeFlight.heightAboveGround(level, mob) > 1.5) {
            ArchetypeFlight.takeWing(level, mob, core, false);
        } else if (core.airborne) {
            ArchetypeFlight.land(level, mob, core);
        }
        // Ballistic state is cleared so no throw resumes after the teleport.
        core.ballistic = 0;
        core.ballisticThrow = false;
        // Replay a short unfold after the move.
        core.unfold = 8;
        unfoldFx(level, mob);
        return true;
    }

    static void unfoldFx(ServerLevel level, Mob mob) {
        double w = mob.getBbWidth() * 0.5 + 0.3;
        double h = mob.getBbHeight();

        for (int i = 0; i < 24; i++) {
            // This equals π/12, so the 24 points make exactly one full circle.
            double angle = i * (Math.PI / 12);
            // The i % 6 term spreads the ring over six heights, from 0 to 5/6 of the body, never
            // the very top.
            double y = mob.getY() + h * (i % 6) / 6.0;
            level.sendParticles(ParticleTypes.END_ROD, mob.getX() + Math.cos(angle) * w, y,
                    mob.getZ() + Math.sin(angle) * w, 1, 0.0, 0.0, 0.0, 0.02);
        }

        level.sendParticles(GOLD_DUST, mob.getX(), mob.getY() + h * 0.5, mob.getZ(), 40,
                w * 0.7, h * 0.4, w * 0.7, 0.0);
        level.sendParticles(WHITE_GOLD, mob.getX(), mob.getY() + 0.1, mob.getZ(), 16,
                w, 0.05, w, 0.0);
        level.playSound(null, mob.getX(), mob.getY(), mob.getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                mob.getSoundSource(), 1.6f, 0.65f + mob.getRandom().nextFloat() * 0.15f);
        level.playSound(null, mob.getX(), mob.getY(), mob.getZ(), SoundEvents.BEACON_POWER_SELECT,
                mob.getSoundSource(), 0.7f, 1.5f);
    }

    /** A band of gold rising up the body while it unfolds. */
    private static void riseFx(ServerLevel level, Mob mob, float progress) {
        double r = mob.getBbWidth() * 0.5 + 0.25;
        double y = mob.getY() + mob.getBbHeight() * Mth.clamp(progress, 0f, 1f);

        for (int i = 0; i < 10; i++) {
            // Ten steps of π/5 make a full circle, and the progress term turns the ring as it
            // rises.
            double angle = i * (Math.PI / 5.0) + progress * 3.0;
            level.sendParticles(GOLD_DUST, mob.getX() + Math.cos(angle) * r, y,
                    mob.getZ() + Math.sin(angle) * r, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /** Shatter particles and sounds, played once per Archetype. */
    static void shatter(ServerLevel level, Mob mob) {
        // The shattered flag makes this run once. Non-Archetype mobs are ignored.
        if (!(mob instanceof Archetype archetype) || archetype.archetypeCore().shattered) {
            return;
        }
        archetype.archetypeCore().shattered = true;

        double w = mob.getBbWidth() * 0.5;
        double h = mob.getBbHeight();
        Vec3 c = mob.position().add(0.0, h * 0.5, 0.0);

        level.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 36, w, h * 0.35, w, 0.12);
        level.sendParticles(GOLD_DUST, c.x, c.y, c.z, 60, w + 0.2, h * 0.4, w + 0.2, 0.0);
        level.sendParticles(WHITE_GOLD, c.x, c.y, c.z, 24, w, h * 0.4, w, 0.0);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.DECORATED_POT_SHATTER,
                mob.getSoundSource(), 1.4f, 0.7f);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_CLUSTER_BREAK,
                mob.getSoundSource(), 1.0f, 1.3f);
    }

    static void vanish(ServerLevel level, Mob mob) {
        double h = mob.getBbHeight();
        level.sendParticles(GOLD_DUST, mob.getX(), mob.getY() + h * 0.5, mob.getZ(), 30,
                mob.getBbWidth() * 0.5, h * 0.4, mob.getBbWidth() * 0.5, 0.0);
        level.sendParticles(ParticleTypes.END_ROD, mob.getX(), mob.getY() + h * 0.5, mob.getZ(), 6,
                mob.getBbWidth() * 0.4, h * 0.3, mob.getBbWidth() * 0.4, 0.02);
        // Discarding removes the mob without a death, so no death handling or drops follow.
        mob.discard();
    }

    static void arrowShatterFx(ServerLevel level, Vec3 at) {
        level.sendParticles(GOLD_DUST, at.x, at.y, at.z, 6, 0.1, 0.1, 0.1, 0.0);
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 2, 0.05, 0.05, 0.05, 0.03);
        // The sound source is fixed to hostile, since no mob is available here.
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ARROW_HIT, SoundSource.HOSTILE, 0.8f, 1.3f);
    }
}
