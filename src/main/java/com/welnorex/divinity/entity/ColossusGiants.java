package com.welnorex.divinity.entity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Helpers for ancient giants that a colossus calls up out of the ground: summon one, bury it frozen below its standing
 * point, raise it, and release it. The rise state is a tag plus two persistent-data values, so it is saved with the entity.
 */
public final class ColossusGiants {
    /**
     * The rise state lives in this tag plus the two persistent-data keys below. watch() and
     * risen() act only while the tag is present.
     */
    public static final String RISING_TAG = "divinity_colossus_rising";
    private static final String RISE_Y = "DivinityColossusRiseY";
    private static final String RISE_UNTIL = "DivinityColossusRiseUntil";
    /** How far a buried giant sits below its standing point. */
    public static final double DEPTH = 10.5;

    private ColossusGiants() {
    }

    /** Spawn a giant at the given point facing {@code yaw}, optionally invisible; null if it could not be added. */
    @Nullable
    public static Mob summon(final ServerLevel level, final EntityType<? extends Mob> type, final double x, final double ground, final double z, final float yaw,
                             final boolean hidden) {
        final Mob m = type.create(level);
        if (m == null) {
            return null;
        }
        // Positioned before finalizeSpawn, so the difficulty is read at the spawn point.
        m.moveTo(x, ground, z, yaw, 0.0F);
        m.yBodyRot = yaw;
        m.yHeadRot = yaw;
        m.finalizeSpawn(level, level.getCurrentDifficultyAt(m.blockPosition()), MobSpawnType.MOB_SUMMONED, null);
        // Kept invisible until sink() shows it underground.
        if (hidden) {
            m.setInvisible(true);
        }
        if (!level.addFreshEntity(m)) {
            return null;
        }
        return m;
    }

    /** Freeze the giant, mark it as rising and bury it {@link #DEPTH} below where it stands. */
    public static void sink(final Mob m) {
        // Read before the giant is moved down; this becomes the ground level that rise() and
        // risen() return to.
        final double ground = m.getY();
        ColossusCarrierEntity.freeze(m);
        m.addTag(RISING_TAG);
        m.getPersistentData().putDouble(RISE_Y, ground);
        // Deadline after which watch() forces the giant out.
        m.getPersistentData().putLong(RISE_UNTIL, m.level().getGameTime() + 120L);
        m.setInvisible(false);
        // Without physics or gravity, the buried giant stays inside the terrain instead of falling
        // or being pushed out.
        m.noPhysics = true;
        m.setNoGravity(true);
        m.setPos(m.getX(), ground - DEPTH, m.getZ());
        m.setDeltaMovement(Vec3.ZERO);
    }

    /** Place the giant at eased rise progress {@code k} in [0,1]: buried at 0, standing at 1. */
    public static void rise(final Mob m, final float k) {
        final double ground = m.getPersistentData().getDouble(RISE_Y);
        final float clamped = Math.max(0.0F, Math.min(1.0F, k));
        // Smoothstep easing. k = 0 puts the giant 10.5 below ground, k = 0.5 puts it 5.25 below,
        // and k = 1 puts it on the ground.
        final double y = ground - DEPTH * (1.0 - clamped * clamped * (3.0 - 2.0 * clamped));
        m.setPos(m.getX(), y, m.getZ());
        m.setDeltaMovement(Vec3.ZERO);
        m.fallDistance = 0.0F;
    }

    /** Force a rising giant out once its rise deadline has passed. */
    public static void watch(final Mob m) {
        // Server side only. Giants that are not rising are left alone.
        if (!rising(m) || m.level().isClientSide) {
            return;
        }
        if (m.level().getGameTime() > m.getPersistentData().getLong(RISE_UNTIL)) {
            risen(m);
        }
    }

    /** Whether the entity is still held in the ground. */
    public static boolean rising(@Nullable final Entity e) {
        return e != null && e.getTags().contains(RISING_TAG);
    }

    /** Clear the rise state and stand the giant on its ground level. */
    public static void risen(final Mob m) {
        // Does nothing for a giant that is not rising, so repeated calls are harmless.
        if (!rising(m)) {
            return;
        }
        // Read before the key is removed below.
        final double ground = m.getPersistentData().getDouble(RISE_Y);
        m.removeTag(RISING_TAG);
        m.getPersistentData().remove(RISE_Y);
        m.getPersistentData().remove(RISE_UNTIL);
        m.noPhysics = false;
        m.setNoGravity(false);
        // Snap to ground level regardless of how far the rise had got.
        m.setPos(m.getX(), ground, m.getZ());
        m.setDeltaMovement(Vec3.ZERO);
        // AI is turned back on only if ColossusCarrierEntity froze the mob.
        if (ColossusCarrierEntity.wasFrozen(m)) {
            m.setNoAi(false);
        }
    }

    /** Whether the entity is one of the ancient giants. */
    public static boolean ancient(final Entity e) {
        return e instanceof AncientGiantZombieEntity
                || e instanceof AncientGiantSkeletonEntity
                || e instanceof AncientGiantCreeperEntity
                || e instanceof AncientGiantSpiderEntity;
    }

    /**
     * The giants one colossus has called up, and the staggered rises of those still coming out of the ground.
     */
    public static final class Horde {
        private final List<UUID> giants = new ArrayList<>();
        private final List<Rise> rises = new ArrayList<>();

        private static final class Rise {
            final UUID id;
            int ticks;

            Rise(final UUID id, final int delay) {
                this.id = id;
                // Counts up from -delay; the rise starts when it reaches 0.
                this.ticks = -delay;
            }
        }

        public void add(final UUID id) {
            this.giants.add(id);
        }

        public boolean rising() {
            return !this.rises.isEmpty();
        }

        /**
         * Drop dead giants and return how many more may be called: at most {@code atOnce} of this horde's own, and at most
         * {@code around} living ancients within {@code radius} of the colossus.
         */
        public int room(final ServerLevel level, final ColossusEntity colossus, final int atOnce, final int around, final double radius) {
            // Unloaded or dead giants leave the horde, which frees room.
            this.giants.removeIf(id -> {
                final Entity e = level.getEntity(id);
                return !(e instanceof LivingEntity l) || !l.isAlive();
            });
            // Counts every living ancient in range, including this horde's own and other
            // colossi's.
            final int near = level.getEntitiesOfClass(Mob.class, colossus.getBoundingBox().inflate(radius),
                    m -> m.isAlive() && ColossusGiants.ancient(m)).size();
            // Never negative. For example, atOnce 4 with 1 of our own alive leaves 3, and around 6
            // with 5 nearby leaves 1, so the result is 1.
            return Math.max(0, Math.min(atOnce - this.giants.size(), around - near));
        }

        /** Summon up to {@code n} giants fanned around the colossus, bury them and queue their rises; returns how many came. */
        public int callUp(final ServerLevel level, final ColossusEntity c, final EntityType<? extends Mob> type, final int n, final double near,
                          final double far, final double spread) {
            int came = 0;
            final Vec3 forward = Vec3.directionFromRotation(0.0F, c.getYRot());
            for (int i = 0; i < n; i++) {
                // Adding 90 degrees to the yaw lines the cos/sin angle up with the colossus'
                // facing, so the fan is centred straight ahead. Slots are spread degrees apart
                // with about 12 degrees of jitter. For example, n = 3 and spread = 30 give -30, 0
                // and +30 degrees.
                final double a = Math.toRadians(c.getYRot() + 90.0 + (i - (n - 1) * 0.5) * spread + c.getRandom().nextGaussian() * 12.0);
                final double r = near + c.getRandom().nextDouble() * (far - near);
                // Shifted a few blocks ahead of the colossus.
                final double x = c.getX() + Math.cos(a) * r + forward.x * 4.0;
                final double z = c.getZ() + Math.sin(a) * r + forward.z * 4.0;
                final double ground = ColossusEntity.groundBelow(level, x, c.getY() + 10.0, z, 24.0);
                // NaN means no ground was found. That slot is skipped, so fewer than n giants may
                // come.
                if (Double.isNaN(ground)) {
                    continue;
                }
                final Mob giant = ColossusGiants.summon(level, type, x, ground, z, c.getYRot(), true);
                if (giant != null) {
                    this.giants.add(giant.getUUID());
                    ColossusGiants.sink(giant);
                    // The delay follows the slot index, so skipped slots still leave gaps. For
                    // example, slot 2 waits 8 ticks.
                    this.rises.add(new Rise(giant.getUUID(), i * 4));
                    came++;
                }
            }
            return came;
        }

        /** Advance the staggered rises: each starts after its own delay, throwing up dust from the ground block. */
        public void tick(final ServerLevel level, @Nullable final LivingEntity foe, final int riseTicks) {
            final Iterator<Rise> it = this.rises.iterator();
            while (it.hasNext()) {
                final Rise rise = it.next();
                final Entity e = level.getEntity(rise.id);
                // A missing or dead giant is dropped from the queue without being stood up.
                if (!(e instanceof Mob giant) || !giant.isAlive()) {
                    it.remove();
                    continue;
                }
                // The increment comes first, so a delay of 4 calls rise(0) on the fourth tick.
                rise.ticks++;
                if (rise.ticks < 0) {
                    continue;
                }
                ColossusGiants.rise(giant, (float) rise.ticks / riseTicks);
                if (rise.ticks % 3 == 0) {
                    // Same key as RISE_Y.
                    final double y = giant.getPersistentData().getDouble("DivinityColossusRiseY");
                    // Dust from the block the giant breaks through.
                    final BlockState under = level.getBlockState(
                            BlockPos.containing(giant.getX(), y - 0.5, giant.getZ()));
                    if (!under.isAir()) {
                        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, under),
                                giant.getX(), y + 0.3, giant.getZ(), 30, 2.0, 0.4, 2.0, 0.2);
                    }
                }
                // risen() snaps the giant onto the ground, so the rise ends exactly at riseTicks.
                if (rise.ticks >= riseTicks) {
                    ColossusGiants.risen(giant);
                    if (foe != null && foe.isAlive()) {
                        giant.setTarget(foe);
                    }
                    it.remove();
                }
            }
        }

        /** Stand every giant that is still rising at once. */
        public void finish(final ServerLevel level) {
            // Giants that are unloaded or gone are skipped, and the queue is cleared either way.
            for (final Rise rise : this.rises) {
                if (level.getEntity(rise.id) instanceof Mob giant) {
                    ColossusGiants.risen(giant);
                }
            }
            this.rises.clear();
        }
    }
}
