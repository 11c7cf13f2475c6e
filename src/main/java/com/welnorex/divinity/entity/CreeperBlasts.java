package com.welnorex.divinity.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Blasts for the titans: a vanilla explosion whose breaking of blocks without block entities is
 * taken over by this class, and creepers spat at targets that blow up when they hit something.
 */
public final class CreeperBlasts {
    /**
     * Non-null only while {@link #explode} has a {@link Level#explode} call in flight; the detonate
     * handler moves the blocks it takes into this list.
     */
    @Nullable
    private static List<BlockPos> taking;

    /** Centre of the blast being captured, to tell it apart from other explosions. */
    @Nullable
    private static Vec3 takingAt;

    /** Spat creepers still in flight, per dimension. Touched only on the server thread. */
    private static final Map<ResourceKey<Level>, List<Spat>> SPAT = new HashMap<>();

    /** A spat creeper still flying after this many ticks is dropped. */
    private static final int MOST = 160;

    private CreeperBlasts() {}

    /** Registers the event listeners. */
    public static void register() {
        // Lowest priority, so every other handler has already run.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, CreeperBlasts::onDetonate);
        NeoForge.EVENT_BUS.addListener(CreeperBlasts::onLevelTick);
        NeoForge.EVENT_BUS.addListener(CreeperBlasts::onLevelUnload);
        NeoForge.EVENT_BUS.addListener(CreeperBlasts::onServerStopped);
    }

    /**
     * Detonates one blast on the server with the given {@code power}. Blocks without block
     * entities are taken from the explosion and broken here afterwards; {@code fire} sets some of
     * the cleared spaces alight.
     */
    public static void explode(ServerLevel level, @Nullable Entity by, Vec3 at, float power, boolean fire) {
        // Zero or negative power, or a centre in an unloaded chunk, does nothing.
        if (power <= 0.0f || !level.isLoaded(BlockPos.containing(at))) {
            return;
        }
        List<BlockPos> blocks = new ArrayList<>();
        // Keep any outer capture so a nested blast restores it.
        List<BlockPos> outer = taking;
        Vec3 outerAt = takingAt;
        // The Detonate event is posted during this call, so the list and the centre must be set
        // before it.
        taking = blocks;
        takingAt = at;
        Explosion explosion;
        try {
            // MOB interaction leaves it to the mob griefing rule whether blocks break at all. Fire
            // is passed as false and handled below.
            explosion = level.explode(by, at.x, at.y, at.z, power, false, Level.ExplosionInteraction.MOB);
        } finally {
            // Restored even if the explosion throws, so a stale capture can't swallow a later
            // blast.
            taking = outer;
            takingAt = outerAt;
        }
        // The list is empty when no blocks were hit, when nothing breaks, or when no event matched
        // this centre.
        if (blocks.isEmpty()) {
            return;
        }
        // Break the taken blocks ourselves.
        for (BlockPos pos : blocks) {
            // The state is read again because the explosion may already have changed these spots.
            BlockState state = level.getBlockState(pos);
            if (!state.isAir()) {
                // onBlockExploded does the breaking the explosion would have done for these
                // blocks.
                state.onBlockExploded(level, pos, explosion);
            }
        }
        if (fire) {
            for (BlockPos pos : blocks) {
                // About one in three cleared spaces catches fire, and only above a block that
                // renders solid.
                if (level.random.nextInt(3) != 0 || !level.getBlockState(pos).isAir()) {
                    continue;
                }
                if (level.getBlockState(pos.below()).isSolidRender(level, pos.below())) {
                    level.setBlockAndUpdate(pos, BaseFireBlock.getState(level, pos));
                }
            }
        }
    }

    /**
     * For the blast {@link #explode} is running, moves the affected blocks without block entities
     * out of the explosion and into the capture list.
     */
    private static void onDetonate(ExplosionEvent.Detonate event) {
        List<BlockPos> into = taking;
        // Only the blast explode() is running.
        if (into == null || event.getLevel().isClientSide() || takingAt == null
                || !event.getExplosion().center().equals(takingAt)) {
            return;
        }
        // Cleared on the first match so only one Detonate fills the list. The Vec3 centre match is
        // exact, and explode() restores the outer value afterwards.
        taking = null;
        if (event.getExplosion().getBlockInteraction() == Explosion.BlockInteraction.KEEP) {
            return; // nothing is breaking, so nothing is being taken
        }
        Level level = event.getLevel();
        Iterator<BlockPos> it = event.getAffectedBlocks().iterator();
        while (it.hasNext()) {
            BlockPos pos = it.next();
            if (level.getBlockState(pos).hasBlockEntity()) {
                continue; // blocks with block entities are left to the explosion
            }
            into.add(pos);
            // Removed from the explosion's own list, so the explosion leaves this block to
            // explode().
            it.remove();
        }
    }

    /**
     * Tracks {@code who}, already launched, until it hits something; then it takes
     * {@code damage} and a blast of {@code power} goes off where it landed.
     */
    public static void spit(ServerLevel level, LivingEntity who, @Nullable ColossusEntity by,
            float damage, float power) {
        // A list per dimension is created on first use.
        SPAT.computeIfAbsent(level.dimension(), k -> new ArrayList<>())
                .add(new Spat(who, by, damage, power));
    }

    /** One spat creeper in flight, trailing smoke until it strikes. */
    private static final class Spat {
        final LivingEntity who;
        @Nullable
        final ColossusEntity by;
        final float damage;
        final float power;
        int age;
        Vec3 last;
        /**
         * Distance per tick, seeded from the launch velocity and then from the last fast tick.
         */
        double speed;
        boolean aloft;
        /**
         * Ticks in a row with a sudden slowdown; any tick without one resets it to zero.
         */
        int slow;
        Vec3 heading = Vec3.ZERO;

        Spat(LivingEntity who, @Nullable ColossusEntity by, float damage, float power) {
            this.who = who;
            this.by = by;
            this.damage = damage;
            this.power = power;
            this.last = who.position();
            this.speed = who.getDeltaMovement().length();
        }

        /** Steps it one tick. @return true once it should be forgotten (struck, dead, or gone). */
        boolean tick(ServerLevel level) {
            age++;
            if (!who.isAlive() || who.isRemoved() || who.level() != level || who.isPassenger()
                    || age > MOST) {
                return true; // dead, gone, elsewhere, riding, or flying too long
            }
            // How far it actually moved this tick.
            Vec3 now = who.position();
            double moved = now.distanceTo(last);
            // The horizontal direction of travel, kept while it moves.
            double fx = now.x - last.x;
            double fz = now.z - last.z;
            double fl = Math.sqrt(fx * fx + fz * fz);
            // Under 0.3 of horizontal movement the old heading is kept, so a stalled creeper still
            // faces the way it was going.
            if (fl > 0.3) {
                heading = new Vec3(fx / fl, 0.0, fz / fl);
            }
            last = now;
            // A jump of over 40 blocks in one tick drops it with no strike and no blast.
            if (moved > 40.0) {
                return true; // a teleport, not the throw travelling
            }
            // Sudden slowdown: moved < 30% of the recent speed while it was moving fast.
            boolean slowNow = speed > 1.0 && moved < speed * 0.3;
            // After a speed of 2.0, a tick moving under 0.6 counts as slow.
            slow = slowNow ? slow + 1 : 0;
            // Speed only follows ticks over 0.3, so a stall doesn't erase the speed it is measured
            // against.
            if (moved > 0.3) {
                speed = moved;
            }
            // Aloft once off the ground after two ticks, or after eight ticks regardless.
            if (!aloft) {
                // This reads as (age >= 2 and off the ground) or age >= 8, so a throw that never
                // leaves the ground still arms at tick 8.
                if (age >= 2 && !who.onGround() || age >= 8) {
                    aloft = true;
                }
            }
            // Nothing strikes before tick 3 or before it is aloft, so the launch itself never
            // counts as a hit.
            if (age < 3 || !aloft) {
                return false;
            }
            boolean player = who instanceof Player;
            // A wall ahead in the direction of travel.
            boolean walled = heading.lengthSqr() > 0.0
                    && !level.noCollision(who, who.getBoundingBox().expandTowards(heading.scale(0.8)));
            // Ground or liquid always counts; a player also needs a wall ahead, other mobs any
            // collision or a sudden slowdown.
            boolean struck = who.onGround() || who.isInWater() || who.isInLava()
                    || (player ? walled && (who.horizontalCollision || slow >= 2)
                        : who.horizontalCollision || who.verticalCollision || slowNow);
            // Against a wall a player also needs a horizontal collision or two slow ticks in a
            // row; for other mobs one slow tick is enough.
            if (struck) {
                strike(level);
                // Forgotten right after the strike so it blasts only once.
                return true;
            }
            if (age % 2 == 0) {
                level.sendParticles(ParticleTypes.LARGE_SMOKE, now.x, now.y + who.getBbHeight() * 0.5,
                        now.z, 2, 0.3, 0.3, 0.3, 0.01);
            }
            return false;
        }

        /** The hit: damage from the colossus (or a wall if it is gone), then the blast. */
        private void strike(ServerLevel level) {
            Vec3 at = who.position();
            // Damage is credited to the colossus only while it lives. The blast still gets by
            // either way.
            ColossusEntity colossus = by != null && by.isAlive() && !by.isRemoved() ? by : null;
            DamageSource source = colossus != null ? colossus.damageSources().mobAttack(colossus)
                    : level.damageSources().flyIntoWall();
            who.invulnerableTime = 0; // clear the hurt cooldown so the hit lands
            who.hurt(source, damage);
            AncientCreeperFx.blast(level, at.add(0.0, 0.8, 0.0), 1.8f);
            // The blast goes off half a block above its feet and never lights fire.
            CreeperBlasts.explode(level, by, at.add(0.0, 0.5, 0.0), power, false);
            ColossusHurled.landed(who);
        }
    }

    private static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        List<Spat> list = SPAT.get(level.dimension());
        if (list == null || list.isEmpty()) {
            return;
        }
        // Step a copy: spats added while ticking go into the cleared list and are kept.
        List<Spat> now = new ArrayList<>(list);
        list.clear();
        Iterator<Spat> it = now.iterator();
        while (it.hasNext()) {
            if (it.next().tick(level)) {
                it.remove();
            }
        }
        // Survivors go back after anything spit during the tick.
        list.addAll(now);
    }

    private static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Spats in an unloaded dimension are dropped, not carried over.
            SPAT.remove(level.dimension());
        }
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        // Nothing in flight survives a server stop.
        SPAT.clear();
        // Drop any capture left over.
        taking = null;
        takingAt = null;
    }
}
