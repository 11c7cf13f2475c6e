package com.welnorex.divinity.annihilator;

import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.item.DiviniumAnnihilatorItem;
import com.welnorex.divinity.network.AnnihilatorFxPayload;
import com.welnorex.divinity.registry.ModDamageTypes;
import com.welnorex.divinity.registry.ModSounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Annihilator's combat logic, in three modes:
 * <ul>
 *   <li><b>Laser</b> – instant hitscan ({@link #laserStrike}); higher levels add fission, a singularity
 *       pull and an overdriven nova on release. Releasing early does nothing.</li>
 *   <li><b>Blaster</b> – server-ticked projectile bolts, levelling to splash and chaining arcs
 *       ({@link Bolt}).</li>
 *   <li><b>Charged</b> – a charge then a heavy shot that blasts the impact, shatters blocks and pushes
 *       ships ({@link #chargedStrike}).</li>
 * </ul>
 * Shots send an {@link AnnihilatorFxPayload} for the client visuals; damage is done here.
 */
@EventBusSubscriber(modid = "divinity")
public final class AnnihilatorFiring {

    /** Up axis for the muzzle frame (never parallel to a sensible look vector — up/down use {@code +X}). */
    private static final Vec3 WORLD_UP = new Vec3(0, 1, 0);

    private AnnihilatorFiring() {}

    public static InteractionHand other(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    /**
     * One tick of a held Annihilator: the Laser charges and fires its beam, the Blaster fires bolts on its
     * schedule, the Charged plays its charge, lock and ready cues. A companion's use plays quieter.
     */
    public static void tick(
            ServerLevel level, ServerPlayer player, ItemStack stack, InteractionHand hand, int elapsed, boolean companion) {
        int lvl = AnnihilatorLevel.get(stack);
        AnnihilatorMode mode = AnnihilatorMode.of(stack);
        // A companion's hold plays at 60% volume.
        float v = companion ? 0.6F : 1.0F;
        switch (mode) {
            case LASER -> tickLaser(level, player, stack, lvl, elapsed, v);
            case BLASTER -> {
                if (AnnihilatorStats.blasterFires(elapsed, lvl, companion ? 5 : 0)) {
                    fireBolt(level, player, hand, lvl, v);
                }
            }
            case CHARGED -> {
                int charge = AnnihilatorStats.chargedCharge(lvl);
                // Charge cue every 5 ticks, with pitch rising 0.8 → 1.7. For a 40-tick charge,
                // tick 20 plays at 1.25.
                if (elapsed < charge && elapsed % 5 == 0) {
                    level.playSound(null, player.blockPosition(), ModSounds.LASER_CHARGE.get(), SoundSource.PLAYERS,
                            0.5F * v, 0.8F + 0.9F * elapsed / charge);
                } else if (elapsed == charge) {
                    // Charge complete: the shot is ready.
                    level.playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.9F * v, 1.8F);
                    level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.2F * v, 1.4F);
                } else if (elapsed > charge && (elapsed - charge) % 20 == 0) {
                    level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.5F * v, 1.6F);
                }
            }
            default -> {
            }
        }
    }

    /** Resolve a hold that has ended (released, run out, or the hand moved) into its shot. */
    public static void release(
            ServerLevel level, ServerPlayer player, ItemStack stack, InteractionHand hand, int elapsed, boolean companion) {
        int lvl = AnnihilatorLevel.get(stack);
        switch (AnnihilatorMode.of(stack)) {
            case LASER -> {
                int firing = elapsed - AnnihilatorStats.laserCharge(lvl);
                // Releasing inside the charge phase wastes nothing and triggers nothing.
                if (AnnihilatorStats.overdriven(lvl, firing)) {
                    releaseNova(level, player, lvl);
                }
            }
            case CHARGED -> {
                // A 3-tick grace lets a release just before the ready tick still fire.
                if (elapsed >= AnnihilatorStats.chargedCharge(lvl) - AnnihilatorStats.CHARGED_GRACE) {
                    fireCharged(level, player, hand, lvl);
                    // The 30-tick cooldown is applied only after a real shot. A fizzled release
                    // costs nothing.
                    player.getCooldowns().addCooldown(stack.getItem(), AnnihilatorStats.CHARGED_COOLDOWN);
                } else if (!companion && elapsed > 4) {
                    level.playSound(null, player.blockPosition(), SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.5F, 1.6F);
                    level.playSound(null, player.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.6F, 1.8F);
                }
            }
            default -> {
            }
        }
    }

    // ==================================================================
    // Anchors
    // ==================================================================

    /** Where the barrel sits: to the held hand's side, a little below the eye and just ahead of the face. */
    public static Vec3 muzzle(Player player, InteractionHand hand) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        // For a player facing +Z this gives left = (1, 0, 0). Left and up then form a frame
        // perpendicular to look.
        Vec3 left = WORLD_UP.cross(look);
        // When looking straight up or down, look is parallel to WORLD_UP and the cross product is
        // zero. +X is used as the side axis then.
        left = left.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : left.normalize();
        Vec3 up = look.cross(left).normalize();
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
        double side = arm == HumanoidArm.RIGHT ? 1 : -1;
        return eye
                .add(look.scale(1.0)) // off the nose, well clear of the face
                .add(left.scale(-0.32 * side)) // the held side
                .add(up.scale(-0.18)); // down to stock level
    }

    /**
     * Ray-cast against block colliders only, so blocks without collision such as grass and flowers never
     * stop a shot. Fluids are ignored.
     */
    public static BlockHitResult raycast(Level level, Entity shooter, Vec3 start, Vec3 end) {
        // Without a shooter, an empty collision context is used.
        ClipContext context =
                shooter != null
                        ? new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter)
                        : new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty());
        // Ship-aware clip.
        return SableCompat.clip(level, context);
    }

    /** Where along the theoretical ray the first block stops the shot, or the ray's end if none does. */
    public static Vec3 findImpact(Level level, Entity shooter, Vec3 start, Vec3 theoreticalEnd) {
        BlockHitResult hit = raycast(level, shooter, start, theoreticalEnd);
        return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : theoreticalEnd;
    }

    /** What the crosshair is actually pointing at, so a shot to the side of the nose still lands there. */
    public static Vec3 aimPoint(Level level, Player player, double range) {
        Vec3 eye = player.getEyePosition();
        return findImpact(level, player, eye, eye.add(player.getLookAngle().normalize().scale(range)));
    }

    // ==================================================================
    // Shared damage maths
    // ==================================================================

    private static boolean canHit(Entity shooter, LivingEntity living) {
        return living != shooter && living.isAlive() && !living.isSpectator();
    }

    /** Widens a search box by 4 blocks sideways and extends it 24 blocks downward. */
    private static AABB reach(AABB box) {
        return box.inflate(4.0, 0.0, 4.0).expandTowards(0.0, -24.0, 0.0);
    }

    /** Every hittable entity near the segment, gathered in pieces of at most 24 blocks along it. */
    private static Set<LivingEntity> entitiesAlong(ServerLevel level, Entity player, Vec3 start, Vec3 end, double radius) {
        Set<LivingEntity> found = new LinkedHashSet<>();
        double length = start.distanceTo(end);
        // The segment is split into pieces so each search box stays small. A long diagonal beam as
        // one box would span a huge volume. For example, 50 blocks gives ceil(2.08) = 3 pieces of
        // about 16.7 blocks; a zero length still gives 1 piece.
        int pieces = Math.max(1, (int) Math.ceil(length / 24.0));
        Vec3 step = end.subtract(start).scale(1.0 / pieces);
        for (int i = 0; i < pieces; i++) {
            Vec3 a = start.add(step.scale(i));
            Vec3 b = start.add(step.scale(i + 1));
            // Neighbouring pieces share an end point, so one entity can be returned twice. The
            // LinkedHashSet keeps it once, in the order first found.
            found.addAll(level.getEntitiesOfClass(
                    LivingEntity.class, reach(new AABB(a, b).inflate(radius)), living -> canHit(player, living)));
        }
        return found;
    }

    /**
     * A cylinder of a beam: hurts once every entity whose box, grown by {@code radius}, the segment
     * crosses, and returns those hit.
     */
    private static Set<LivingEntity> damageAlong(
            ServerLevel level, Entity player, DamageSource source, Vec3 start, Vec3 end, double radius, float damage) {
        Set<LivingEntity> hit = new HashSet<>();
        for (LivingEntity target : entitiesAlong(level, player, start, end, radius)) {
            // The box search only gathers candidates. A target is hit only if the beam segment
            // actually crosses its box grown by radius.
            AABB box = target.getBoundingBox().inflate(radius);
            if (box.contains(start) || box.clip(start, end).isPresent()) {
                if (hit.add(target)) target.hurt(source, damage);
            }
        }
        return hit;
    }

    /**
     * A spherical blast: damages everything within {@code radius}, falling off from core to edge, and
     * pushes it away from the centre when {@code push} is positive. Entities in {@code skip} are spared.
     */
    private static void blast(
            ServerLevel level,
            Entity player,
            DamageSource source,
            Vec3 at,
            double radius,
            float core,
            float edge,
            double push,
            Set<LivingEntity> skip) {
        for (LivingEntity target : level.getEntitiesOfClass(
                LivingEntity.class, reach(new AABB(at, at).inflate(radius)), living -> canHit(player, living))) {
            // Distance is measured to the nearest point of the body's box, so a body touching the
            // centre takes full core damage.
            double d2 = target.getBoundingBox().distanceToSqr(at);
            // The query box has corners outside the sphere, so those bodies are skipped here.
            if (d2 > radius * radius || (skip != null && skip.contains(target))) continue;
            // k runs from 0 at the centre to 1 at the rim. With radius 4 and a box 2 away, k =
            // 0.5, halfway between core and edge.
            double k = Math.sqrt(d2) / radius;
            target.hurt(source, (float) Mth.lerp(k, core, edge));
            // Creative and spectator players are not pushed.
            if (push > 0.0 && !(target instanceof Player p && (p.isCreative() || p.isSpectator()))) {
                Vec3 away = target.getBoundingBox().getCenter().subtract(at);
                // This avoids normalising a near-zero vector when a body's centre sits on the
                // blast point.
                if (away.lengthSqr() > 1e-4) {
                    // The push fades toward the rim and with knockback resistance. For example,
                    // push 1.6 at k = 0.5 with no resistance gives 0.8.
                    double p = push * (1.0 - k) * Math.max(0.0, 1.0 - target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
                    Vec3 v = away.normalize().scale(p);
                    // Every pushed body gets a fixed 0.25 lift plus half of the vertical push.
                    target.setDeltaMovement(target.getDeltaMovement().add(v.x, 0.25 + v.y * 0.5, v.z));
                    // This flags the changed motion so it is sent to the client.
                    target.hurtMarked = true;
                }
            }
        }
    }

    /** Send {@code payload} to every player within 128 blocks of {@code a} or 160 blocks of {@code b}. */
    private static void broadcast(ServerLevel level, Vec3 a, Vec3 b, AnnihilatorFxPayload payload) {
        for (ServerPlayer viewer : level.players()) {
            // Viewers near either end see the effect, so a long shot is visible at both shooter
            // and impact.
            if (viewer.distanceToSqr(a) < 128.0 * 128.0 || viewer.distanceToSqr(b) < 160.0 * 160.0) {
                PacketDistributor.sendToPlayer(viewer, payload);
            }
        }
    }

    private static int handIndex(InteractionHand hand) {
        // Main hand is 0 and off hand is 1 in effect payloads.
        return hand == InteractionHand.MAIN_HAND ? 0 : 1;
    }

    // ==================================================================
    // Laser
    // ==================================================================

    private static void tickLaser(ServerLevel level, ServerPlayer player, ItemStack stack, int lvl, int elapsed, float v) {
        int charge = AnnihilatorStats.laserCharge(lvl);
        if (elapsed < charge) {
            if (elapsed % 10 == 0) {
                // The pitch rises with charge progress, from 1.0 at the start toward 1.5.
                float ramp = Math.min(1.0F, (float) elapsed / charge);
                level.playSound(null, player.blockPosition(), ModSounds.LASER_CHARGE.get(), SoundSource.PLAYERS, 0.55F * v, 1.0F + 0.5F * ramp);
                if (elapsed == 0) {
                    // Opening chirp of the charge.
                    level.playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.6F * v, 1.6F);
                }
            }
            return;
        }
        int firing = elapsed - charge;
        if (firing == 0) {
            // The beam ignites; higher levels sound higher.
            level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.55F * v, 1.6F + 0.08F * (lvl - 1));
        }
        // A pulse sound every 6 ticks of firing.
        if (firing % 6 == 0) {
            // Pulse sound, deeper once overdriven.
            level.playSound(
                    null,
                    player.blockPosition(),
                    ModSounds.LASER_SHOOT.get(),
                    SoundSource.PLAYERS,
                    0.75F * v,
                    AnnihilatorStats.overdriven(lvl, firing) ? 0.8F : 1.0F);
        }
        // This plays once, only at level 5 and above.
        if (firing == 60 && lvl >= 5) {
            // Level 5 cue after 60 ticks of firing.
            level.playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.4F, 1.8F);
            level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS, 0.8F, 1.9F);
        }
        // Since 0 % n == 0, the first pulse lands on the tick the beam ignites.
        if (firing % AnnihilatorStats.laserInterval(lvl) == 0) {
            laserDamage(level, player, lvl, firing);
        }
    }

    /** One damage pulse of the held laser, fired from the eye along the look direction. */
    private static void laserDamage(ServerLevel level, ServerPlayer player, int lvl, int firing) {
        laserStrike(
                level,
                player,
                ModDamageTypes.diviniumAnnihilator(player),
                player.getEyePosition(),
                player.getLookAngle().normalize(),
                lvl,
                AnnihilatorStats.overdriven(lvl, firing),
                1.0F,
                true);
    }

    /**
     * A beam from {@code start} along {@code look}: cylinder damage down its length, then, if the impact is
     * more than 4 blocks away, an area hit at the impact, fission from level 3 and a singularity pull from
     * level 4. {@code power} scales the damage; {@code particles} turns the server particles on or off.
     * Sounds are the caller's.
     */
    private static void laserStrike(
            ServerLevel level,
            Entity player,
            DamageSource source,
            Vec3 start,
            Vec3 look,
            int lvl,
            boolean overdrive,
            float power,
            boolean particles) {
        Vec3 impact = findImpact(level, player, start, start.add(look.scale(AnnihilatorStats.laserRange(lvl))));
        // Overdrive multiplies beam damage by 1.5 and radius by 1.4. A level giving 10 damage and
        // radius 0.5 becomes 15 and 0.7.
        float damage = AnnihilatorStats.laserDamage(lvl) * (overdrive ? AnnihilatorStats.OVERDRIVE_DAMAGE : 1.0F) * power;
        double radius = AnnihilatorStats.laserRadius(lvl) * (overdrive ? AnnihilatorStats.OVERDRIVE_WIDTH : 1.0);
        Set<LivingEntity> struck = damageAlong(level, player, source, start, impact, radius, damage);
        // Point-blank into a wall: no area effects at the impact.
        if (impact.distanceTo(start) <= 4.0) return;
        if (particles) {
            level.sendParticles(ParticleTypes.END_ROD, impact.x, impact.y, impact.z, 10, 0.35, 0.35, 0.35, 0.06);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, impact.x, impact.y, impact.z, 14, 0.45, 0.45, 0.45, 0.05);
        }
        float aoe = AnnihilatorStats.laserAoeDamage(lvl) * (overdrive ? AnnihilatorStats.OVERDRIVE_DAMAGE : 1.0F) * power;
        double aoeRadius = AnnihilatorStats.laserAoeRadius(lvl);
        // Core and edge are equal, so the area hit is flat with no falloff and no push.
        blast(level, player, source, impact, aoeRadius, aoe, aoe, 0.0, null);
        if (lvl >= AnnihilatorStats.FISSION_LEVEL) {
            // Bodies the beam already hit are excluded. The 3 nearest others within 10 blocks each
            // take half the beam damage.
            for (LivingEntity target : fissionTargets(level, player, impact, struck)) {
                target.hurt(source, damage * 0.5F);
                Vec3 at = target.getBoundingBox().getCenter();
                if (particles) level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 6, 0.25, 0.25, 0.25, 0.05);
            }
        }
        if (lvl >= AnnihilatorStats.SINGULARITY_LEVEL) {
            // The pull reaches 1.6 times the area radius, past the edge of the area hit.
            singularity(level, player, impact, aoeRadius * 1.6);
        }
    }

    public static List<LivingEntity> fissionTargets(Level level, Entity player, Vec3 impact, Set<LivingEntity> exclude) {
        return nearest(level, player, impact, AnnihilatorStats.FISSION_RANGE, AnnihilatorStats.FISSION_TARGETS, exclude);
    }

    /** The few nearest shootable entities within {@code range} of {@code at}. */
    private static List<LivingEntity> nearest(Level level, Entity player, Vec3 at, double range, int count, Set<LivingEntity> exclude) {
        AABB search = reach(new AABB(at, at).inflate(range));
        List<LivingEntity> candidates = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class, search, living -> canHit(player, living)
                        && (exclude == null || !exclude.contains(living))
                        && living.getBoundingBox().distanceToSqr(at) <= range * range));
        candidates.sort(Comparator.comparingDouble(living -> living.getBoundingBox().distanceToSqr(at)));
        return candidates.size() > count ? candidates.subList(0, count) : candidates;
    }

    /**
     * A gravity well at the impact. Not a knockback cone — a <em>pull</em>. Everything in the radius is
     * dragged toward the point, hardest up close and not at all at the rim, losing momentum on the way.
     */
    private static void singularity(ServerLevel level, Entity player, Vec3 impact, double radius) {
        for (LivingEntity target : level.getEntitiesOfClass(
                LivingEntity.class, reach(new AABB(impact, impact).inflate(radius)), living -> canHit(player, living))) {
            if (target instanceof Player p && (p.isCreative() || p.isSpectator())) continue;
            Vec3 toImpact = impact.subtract(target.getBoundingBox().getCenter());
            double distance = toImpact.length();
            // Bodies within 0.6 of the point are skipped so the pull does not divide by a
            // near-zero distance. Box corners beyond the radius are skipped too.
            if (distance < 0.6 || distance > radius) continue;
            // With radius 8 and a body 4 away with no resistance, strength is 0.55 × 0.5 = 0.275.
            double strength = 0.55 * (1.0 - distance / radius)
                    * Math.max(0.0, 1.0 - target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
            if (strength <= 0.01) continue;
            // toImpact / distance is a unit vector, so the pull's length equals strength.
            Vec3 pull = toImpact.scale(strength / distance);
            // Current motion is damped to 60% and the vertical pull is cut to 60%, so bodies
            // settle toward the point instead of orbiting or flying upward.
            target.setDeltaMovement(target.getDeltaMovement().scale(0.6).add(pull.x, pull.y * 0.6, pull.z));
            target.hurtMarked = true;
        }
    }

    /**
     * Releasing an overdriven beam: one heavy 12-block blast at the aimed point, with sound, flash and the
     * nova effect sent to nearby players.
     */
    private static void releaseNova(ServerLevel level, ServerPlayer player, int lvl) {
        Vec3 start = player.getEyePosition();
        Vec3 impact = findImpact(
                level, player, start, start.add(player.getLookAngle().normalize().scale(AnnihilatorStats.laserRange(lvl))));
        // Within 6 blocks nothing happens at all: no blast, sound or effect.
        if (impact.distanceTo(start) < 6.0) return; // too close to the shooter
        DamageSource source = ModDamageTypes.diviniumAnnihilator(player);
        // This is flat 300 damage across the whole 12-block sphere, with a 1.6 push fading to zero
        // at the rim.
        blast(level, player, source, impact, AnnihilatorStats.NOVA_RADIUS, AnnihilatorStats.NOVA_DAMAGE, AnnihilatorStats.NOVA_DAMAGE, 1.6, null);
        level.playSound(null, impact.x, impact.y, impact.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 3.0F, 0.6F);
        level.playSound(null, impact.x, impact.y, impact.z, SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 1.6F, 1.4F);
        level.sendParticles(ParticleTypes.FLASH, impact.x, impact.y, impact.z, 3, 0.0, 0.0, 0.0, 0.0);
        broadcast(level, player.position(), impact, new AnnihilatorFxPayload(AnnihilatorFxPayload.KIND_NOVA, impact, impact, lvl, 12.0F, player.getId(), 0));
    }

    // ==================================================================
    // Blaster bolts
    // ==================================================================

    /** A server-ticked projectile, detonating on whatever stops it. */
    private static final class Bolt {
        final ServerLevel level;
        final Entity owner;
        /** Held bolts end as soon as their owner is removed. */
        final boolean held;

        final Vec3 velocity;
        final int maxTicks;
        final int lvl;
        final float power;
        Vec3 position;
        int age;

        Bolt(ServerLevel level, Entity owner, boolean held, Vec3 start, Vec3 velocity, int maxTicks, int lvl, float power) {
            this.level = level;
            this.owner = owner;
            this.held = held;
            this.position = start;
            this.velocity = velocity;
            this.maxTicks = maxTicks;
            this.lvl = lvl;
            this.power = power;
        }

        /** @return true once this bolt is finished (hit, expired or out of loaded chunks) and must be dropped. */
        boolean tick() {
            age++;
            Vec3 next = position.add(velocity);
            // A bolt is dropped before it steps into an unloaded chunk. A held bolt is also
            // dropped once its owner is removed; a cannon bolt is not.
            if (!level.hasChunkAt(BlockPos.containing(next)) || (held && owner.isRemoved())) return true;
            BlockHitResult wall = raycast(level, owner, position, next);
            // The segment is cut at the wall, so entities behind the block are never searched or
            // struck.
            Vec3 end = wall.getType() == HitResult.Type.BLOCK ? wall.getLocation() : next;
            // The 0.15 is added to the bolt radius as leeway.
            double hitRadius = AnnihilatorStats.boltRadius(lvl) + 0.15;
            LivingEntity struck = null;
            Vec3 struckAt = null;
            double best = Double.MAX_VALUE;
            for (LivingEntity target : level.getEntitiesOfClass(
                    LivingEntity.class, reach(new AABB(position, end).inflate(hitRadius + 0.5)), living -> canHit(owner, living))) {
                AABB box = target.getBoundingBox().inflate(hitRadius);
                // A target whose grown box already contains the bolt counts as hit at the bolt's
                // own position. This covers bodies the bolt starts inside, where a clip along the
                // segment would not report them.
                Optional<Vec3> hit = box.contains(position) ? Optional.of(position) : box.clip(position, end);
                if (hit.isPresent()) {
                    // Only the hit closest to the bolt's current position is kept, so the first
                    // body along the path takes the burst. On an exact tie the first one found
                    // stays.
                    double d = position.distanceToSqr(hit.get());
                    if (d < best) {
                        best = d;
                        struck = target;
                        struckAt = hit.get();
                    }
                }
            }
            // An entity on the segment wins over the wall, since the segment already ends at the
            // wall.
            if (struck != null) {
                burst(struckAt, struck);
                return true;
            }
            if (wall.getType() == HitResult.Type.BLOCK) {
                burst(end, null);
                return true;
            }
            position = next;
            // The bolt has moved age times velocity, so maxTicks sets its range. With the held
            // value ceil(96 / speed), speed 2.5 gives 39 ticks, or 97.5 blocks.
            return age >= maxTicks;
        }

        void burst(Vec3 at, LivingEntity struck) {
            // The source is placed at the burst point, not at the owner.
            DamageSource source = ModDamageTypes.diviniumAnnihilator(level, owner, at);
            float damage = AnnihilatorStats.boltDamage(lvl) * power;
            Set<LivingEntity> touched = new HashSet<>();
            if (struck != null) {
                struck.hurt(source, damage);
                touched.add(struck);
            }
            double splash = AnnihilatorStats.boltSplashRadius(lvl);
            if (splash > 0) {
                // Touched holds only the direct hit, so that body is not also splashed. Splash
                // falls from 40% of bolt damage at the core to 20% at the rim.
                blast(level, owner, source, at, splash, damage * 0.4F, damage * 0.2F, 0.0, touched);
            }
            int arcs = AnnihilatorStats.boltArcs(lvl);
            if (arcs > 0) {
                // Entities hit only by the splash are not added to touched, so they can also take
                // one of the arcs.
                for (LivingEntity target : nearest(level, owner, at, AnnihilatorStats.BLASTER_ARC_RANGE, arcs, touched)) {
                    target.hurt(source, damage * 0.5F);
                    Vec3 c = target.getBoundingBox().getCenter();
                    if (held) level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 5, 0.2, 0.2, 0.2, 0.05);
                }
            }
            if (held) level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 6, 0.15, 0.15, 0.15, 0.08);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 0.6F, 1.5F);
            if (splash > 0) level.playSound(null, at.x, at.y, at.z, SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 0.5F, 1.3F);
        }
    }

    /** The held blaster's shot: a bolt from the muzzle into the crosshair. */
    private static void fireBolt(ServerLevel level, ServerPlayer player, InteractionHand hand, int lvl, float v) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        Vec3 start = muzzle(player, hand);
        // The muzzle sits off to the side of the eye and can end up inside a wall. When a block
        // lies between eye and muzzle, the bolt starts 0.05 back toward the eye from that block
        // face.
        BlockHitResult blocked = raycast(level, player, eye, start);
        if (blocked.getType() == HitResult.Type.BLOCK) {
            start = blocked.getLocation().add(eye.subtract(start).normalize().scale(0.05));
        }
        // The bolt aims from the muzzle at what the crosshair hits, so it crosses the centre line
        // instead of running parallel to it.
        Vec3 dir = aimPoint(level, player, AnnihilatorStats.BLASTER_RANGE).subtract(start);
        // The look vector is used instead when the aim point coincides with the muzzle or lies
        // behind it, for example when the crosshair is on a wall closer than the muzzle offset.
        if (dir.lengthSqr() < 1e-4 || dir.dot(look) <= 0) dir = look;
        // This adds a small Gaussian spread (sigma 0.006 per axis) and renormalises, so the speed
        // stays exact.
        dir = dir.normalize()
                .add(level.random.nextGaussian() * 0.006, level.random.nextGaussian() * 0.006, level.random.nextGaussian() * 0.006)
                .normalize();
        double speed = AnnihilatorStats.boltSpeed(lvl);
        // At speed 3 this gives 32 ticks, so the bolt stops after about 96 blocks, the same
        // distance the aim ray uses.
        int ticks = (int) Math.ceil(AnnihilatorStats.BLASTER_RANGE / speed);
        BOLTS.add(new Bolt(level, player, true, start, dir.scale(speed), ticks, lvl, 1.0F));
        level.playSound(null, start.x, start.y, start.z, ModSounds.LASER_SHOOT.get(), SoundSource.PLAYERS, 0.4F * v, 1.7F + level.random.nextFloat() * 0.25F);
        level.playSound(null, start.x, start.y, start.z, SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS, 0.6F * v, 1.5F + level.random.nextFloat() * 0.3F);
        AnnihilatorFxPayload payload = new AnnihilatorFxPayload(
                AnnihilatorFxPayload.KIND_BOLT,
                start,
                dir.scale(speed),
                lvl,
                (float) AnnihilatorStats.boltRadius(lvl),
                player.getId(),
                handIndex(hand));
        // The held bolt's visual goes to the shooter and to everyone tracking them.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload);
    }

    private static final List<Bolt> BOLTS = new ArrayList<>();

    // ==================================================================
    // Charged shot
    // ==================================================================

    private record Charged(Vec3 impact, double radius) {}

    /**
     * The complete act of a Charged shot: damage down the line (throwing each target along it), and, if
     * the impact is more than 2 blocks away, a blast at the impact, a push on any ship at the hit block, a
     * block shatter around it and an impulse to nearby ships. {@code power} scales the damage and
     * {@code blastK} the blast, knockback and shatter radius. Sounds at the muzzle are the caller's.
     */
    private static Charged chargedStrike(
            ServerLevel level,
            Entity player,
            @Nullable ServerPlayer breaker,
            DamageSource source,
            Vec3 eye,
            Vec3 look,
            double range,
            int lvl,
            float power,
            double blastK,
            boolean particles,
            @Nullable Vec3 home) {
        BlockHitResult hit = raycast(level, player, eye, eye.add(look.scale(range)));
        Vec3 impact = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : eye.add(look.scale(range));
        float damage = AnnihilatorStats.chargedDamage(lvl) * power;
        Set<LivingEntity> struck = damageAlong(level, player, source, eye, impact, AnnihilatorStats.CHARGED_PIERCE_RADIUS, damage);
        // Whatever the line touches is thrown down its length.
        double knock = AnnihilatorStats.CHARGED_PIERCE_KNOCK * blastK;
        // Line targets are thrown before the blast. The blast then skips them, so they are neither
        // damaged nor pushed twice.
        for (LivingEntity target : struck) throwAlong(target, look, knock);
        double radius = AnnihilatorStats.chargedBlastRadius(lvl) * blastK;
        if (impact.distanceTo(eye) > 2.0) {
            // A wall right in front of the muzzle gets no flash and no blast.
            blast(level, player, source, impact, radius, damage * 0.6F, damage * 0.25F, AnnihilatorStats.CHARGED_KNOCKBACK * blastK, struck);
            if (particles) level.sendParticles(ParticleTypes.FLASH, impact.x, impact.y, impact.z, 1, 0.0, 0.0, 0.0, 0.0);
            level.playSound(null, impact.x, impact.y, impact.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 3.0F, 0.9F);
            level.playSound(
                    null, impact.x, impact.y, impact.z, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, SoundSource.PLAYERS, 2.0F, 0.6F);
            level.playSound(null, impact.x, impact.y, impact.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 1.5F, 1.4F);

            // The impulse grows linearly with level and power. Level 3 held gives 1800; the same
            // level from the cannon gives 2700, and nearby ships get 35% of that.
            double impulse = AnnihilatorStats.CHARGED_IMPULSE * lvl * power;
            if (hit.getType() == HitResult.Type.BLOCK) {
                // Push whatever ship holds the hit block, then shatter the blocks around the impact.
                Vec3 anchor = Vec3.atCenterOf(hit.getBlockPos());
                SableCompat.pushShip(level, anchor, SableCompat.toPlot(level, anchor, impact), look.scale(impulse));
                ChargedShatter.shatter(
                        level, breaker, hit, impact, AnnihilatorStats.chargedShatterRadius(lvl) * blastK);
            }
            // Ships near the impact take a share of the impulse whether the shot touched them or not.
            SableCompat.blastShips(level, impact, radius * 1.5, impulse * 0.35, player, home);
        }
        // The radius is returned even when no blast happened, so the effect payload still carries
        // it.
        return new Charged(impact, radius);
    }

    /** Throw one body down the shot's lane. */
    private static void throwAlong(LivingEntity target, Vec3 dir, double force) {
        if (target instanceof Player p && (p.isCreative() || p.isSpectator())) return;
        double k = force * Math.max(0.0, 1.0 - target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        // Pushes of 0.01 or less are skipped, which covers fully knockback-resistant bodies.
        if (k <= 0.01) return;
        Vec3 v = dir.normalize().scale(k);
        // Downward components are dropped and a 0.3 lift is always added, so the throw never
        // drives a body into the ground.
        target.setDeltaMovement(target.getDeltaMovement().add(v.x, 0.3 + Math.max(0.0, v.y), v.z));
        target.hurtMarked = true;
    }

    private static void fireCharged(ServerLevel level, ServerPlayer player, InteractionHand hand, int lvl) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        Charged shot = chargedStrike(
                level,
                player,
                player,
                ModDamageTypes.diviniumAnnihilator(player),
                eye,
                look,
                AnnihilatorStats.CHARGED_RANGE,
                lvl,
                1.0F,
                1.0,
                true,
                null);
        level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.4F, 1.1F);
        level.playSound(null, player.blockPosition(), ModSounds.LASER_SHOOT.get(), SoundSource.PLAYERS, 1.2F, 0.6F);
        broadcast(
                level,
                player.position(),
                shot.impact(),
                new AnnihilatorFxPayload(
                        AnnihilatorFxPayload.KIND_CHARGED,
                        eye,
                        shot.impact(),
                        lvl,
                        (float) shot.radius(),
                        player.getId(),
                        handIndex(hand)));
    }

    // ==================================================================
    // Docked-cannon entry points
    // ==================================================================

    /** Instant laser strike from the cannon muzzle at 1.5x power, without server particles. */
    public static void cannonLaser(ServerLevel level, Vec3 muzzle, Vec3 dir, Entity owner, int lvl) {
        laserStrike(
                level,
                owner,
                ModDamageTypes.diviniumAnnihilator(level, owner, muzzle),
                muzzle,
                dir.normalize(),
                lvl,
                false,
                AnnihilatorStats.CANNON_POWER,
                false);
    }

    /**
     * A Blaster bolt from the cannon muzzle: drops into the same tick loop as held bolts, faster, longer
     * ranged and at 1.5x power. An unowned bolt effect is broadcast alongside so viewers see it.
     */
    public static void cannonBolt(ServerLevel level, Vec3 muzzle, Vec3 dir, Entity owner, int lvl) {
        Vec3 d = dir.normalize()
                .add(level.random.nextGaussian() * 0.004, level.random.nextGaussian() * 0.004, level.random.nextGaussian() * 0.004)
                .normalize();
        double speed = AnnihilatorStats.boltSpeed(lvl) * 1.2;
        // The range is 144 blocks instead of 96. With a base speed of 3 the cannon speed is 3.6,
        // so ceil(144 / 3.6) = 40 ticks.
        int ticks = (int) Math.ceil(144.0 / speed);
        // Not a held bolt: it does not end when its owner is removed.
        BOLTS.add(new Bolt(level, owner, false, muzzle, d.scale(speed), ticks, lvl, AnnihilatorStats.CANNON_POWER));
        level.playSound(null, muzzle.x, muzzle.y, muzzle.z, ModSounds.LASER_SHOOT.get(), SoundSource.BLOCKS, 0.7F, 1.4F + level.random.nextFloat() * 0.2F);
        level.playSound(null, muzzle.x, muzzle.y, muzzle.z, SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.BLOCKS, 0.8F, 1.2F + level.random.nextFloat() * 0.3F);
        // Owner id -1 marks the effect as having no shooting player; the 96-block point ahead
        // widens who receives it.
        broadcast(level, muzzle, muzzle.add(d.scale(96.0)), new AnnihilatorFxPayload(AnnihilatorFxPayload.KIND_BOLT, muzzle, d.scale(speed), lvl, (float) (AnnihilatorStats.boltRadius(lvl) * 1.3), -1, 0));
    }

    /**
     * A Charged shot from the cannon muzzle: same strike as the held shot, with longer range, 1.5x power,
     * a 1.25x blast and {@code home} passed on to the ship blast.
     */
    public static void cannonCharged(ServerLevel level, Vec3 muzzle, Vec3 dir, Entity owner, int lvl, Vec3 home) {
        Charged shot = chargedStrike(
                level,
                owner,
                owner instanceof ServerPlayer p ? p : null,
                ModDamageTypes.diviniumAnnihilator(level, owner, muzzle),
                muzzle,
                dir.normalize(),
                300.0,
                lvl,
                AnnihilatorStats.CANNON_POWER,
                AnnihilatorStats.CANNON_BLAST,
                false,
                home);
        level.playSound(null, muzzle.x, muzzle.y, muzzle.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.BLOCKS, 2.0F, 0.9F);
        level.playSound(null, muzzle.x, muzzle.y, muzzle.z, ModSounds.LASER_SHOOT.get(), SoundSource.BLOCKS, 1.6F, 0.5F);
        broadcast(
                level,
                muzzle,
                shot.impact(),
                new AnnihilatorFxPayload(AnnihilatorFxPayload.KIND_CHARGED, muzzle, shot.impact(), lvl, (float) shot.radius(), -1, 0));
    }

    // ==================================================================
    // Ticking
    // ==================================================================

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Advance over a snapshot so BLOCKS can change while bolts tick, and re-queue the survivors.
        if (!BOLTS.isEmpty()) {
            // Bolt.tick can call hurt, which may run other code that fires and adds new bolts.
            // Those land in the cleared list and are not ticked until the next server tick.
            List<Bolt> current = new ArrayList<>(BOLTS);
            BOLTS.clear();
            // A bolt whose tick returns false is re-queued in its old order. A finished bolt is
            // simply not re-added, so nothing is removed while iterating.
            for (Bolt bolt : current) if (!bolt.tick()) BOLTS.add(bolt);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // BOLTS is static, so it outlives one server in the same JVM. Clearing it here stops bolts
        // that still hold the old ServerLevel and owner from ticking on the next server.
        BOLTS.clear();
    }

    /** Whether the stack holds a Divinium Annihilator. */
    public static boolean isAnnihilator(ItemStack stack) {
        return stack.getItem() instanceof DiviniumAnnihilatorItem;
    }
}
