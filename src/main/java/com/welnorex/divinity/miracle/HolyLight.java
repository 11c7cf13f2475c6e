package com.welnorex.divinity.miracle;

import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.faith.Faith;
import com.welnorex.divinity.mixin.ZombieVillagerAccessor;
import com.welnorex.divinity.network.MiracleFxPayload;
import com.welnorex.divinity.registry.ModDamageTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.GrassBlock;
import net.minecraft.world.level.block.MossBlock;
import net.minecraft.world.level.block.NyliumBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The holy-light core: bless (aura) and judge (ray) share one touch routine and
 * one tunable set of ranges, strengths and FX.
 */
public final class HolyLight {

    private HolyLight() {}

    /** Multiplier on every effect, stage by stage. */
    static float strength(AscensionStage s) {
        // At true deity, for example, the ray does 30 × 2.4 = 72 damage.
        return switch (s) {
            case CREATIVITY -> 1.6f;
            case TRUE_DEITY -> 2.4f;
            default -> 1.0f;
        };
    }

    /** Bless radius, blocks — scaled with stature. */
    public static double blessingRadius(Player god) {
        double base = switch (AscensionState.getStage(god)) {
            case CREATIVITY -> 10.0;
            case TRUE_DEITY -> 12.0;
            default -> 8.0;
        };
        // Square root of scale, floored at 1, so shrunk gods keep the base radius. At scale 4 a
        // true deity reaches 12 × 2 = 24 blocks.
        return base * Math.sqrt(Math.max(1.0, god.getScale()));
    }

    /** Judge range, blocks — block-ray distance. */
    public static double rayRange(Player god) {
        double base = switch (AscensionState.getStage(god)) {
            case CREATIVITY -> 48.0;
            case TRUE_DEITY -> 64.0;
            default -> 32.0;
        };
        // At scale 4 a true deity's ray reaches 64 × 2 = 128 blocks.
        return base * Math.sqrt(Math.max(1.0, god.getScale()));
    }

    /** Half-width of the ray, scaled with stature. */
    public static double rayWidth(Player god) {
        // At scale 4 this gives 0.9.
        return 0.45 * Math.sqrt(Math.max(1.0, god.getScale()));
    }

    /** The beam's visual start: just under the eye and a little ahead of it,
     *  scaled with stature. */
    public static Vec3 rayStart(Player god, float partialTick) {
        double scale = Math.max(1.0, god.getScale());
        var look = god.getViewVector(partialTick);
        return god.getEyePosition(partialTick)
                .add(0, -0.35 * scale, 0)
                .add(look.scale(0.55 * scale));
    }

    /** Clipped endpoint: the first block hit along the look vector, or full range. */
    public static Vec3 rayEnd(
            Level level, Player god, float partialTick) {
        var eye = god.getEyePosition(partialTick);
        var look = god.getViewVector(partialTick);
        var to = eye.add(look.scale(rayRange(god)));
        // Fluids are ignored, so the beam passes through water and lava to the block behind them.
        var hit = SableCompat.clip(level,
                new ClipContext(eye, to,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, god));
        // A miss or an entity hit ends the beam at full range.
        return hit.getType() == HitResult.Type.BLOCK
                ? hit.getLocation() : to;
    }

    // --- Lifecycle --------------------------------------------------------

    static void begin(ServerPlayer god, DivineMiracle which) {
        // A null player means the sound also reaches the god.
        god.level().playSound(null, god.getX(), god.getY(), god.getZ(),
                which == DivineMiracle.BLESSING ? SoundEvents.BEACON_ACTIVATE : SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS, 1.4f,
                which == DivineMiracle.BLESSING ? 1.5f : 1.8f);
    }

    static void end(ServerPlayer god, DivineMiracle which) {
        god.level().playSound(null, god.getX(), god.getY(), god.getZ(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.8f, 1.6f);
    }

    // --- Bless: the aura --------------------------------------------------

    static void bless(ServerPlayer god) {
        var level = god.serverLevel();
        var stage = AscensionState.getStage(god);
        float k = strength(stage);
        double radius = blessingRadius(god);
        Vec3 core = god.position().add(0, god.getBbHeight() * 0.5, 0);
        RandomSource random = god.getRandom();

        // Vegetation spreads around the god — saplings mean trees.
        for (int i = 0, tries = Math.round(3 * k); i < tries; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // The square root spreads points evenly over the disc's area instead of bunching them
            // at the centre.
            double dist = radius * Math.sqrt(random.nextDouble());
            BlockPos at = BlockPos.containing(
                    god.getX() + Math.cos(angle) * dist,
                    god.getY() + 1,
                    god.getZ() + Math.sin(angle) * dist);
            grow(level, god, at, 4, 6, random);
        }

        // An ambient hum once a second.
        if (god.tickCount % 20 == 0)
            level.playSound(null, god.getX(), god.getY(), god.getZ(),
                    SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 1.2f, 1.4f);

        // Entity effects pulse every five ticks, while growth runs every tick.
        if (god.tickCount % 5 != 0) return;

        double r2 = radius * radius;
        for (var target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(core, core).inflate(radius))) {
            // The box is a cube, so its corners are trimmed here. The god is not skipped, so the
            // aura heals the caster too.
            if (target.distanceToSqr(core) > r2 || !target.isAlive()) continue;
            touch(god, target, k, false);
        }
    }

    // --- Judge: the ray ---------------------------------------------------

    static void ray(ServerPlayer god) {
        var level = god.serverLevel();
        var stage = AscensionState.getStage(god);
        float k = strength(stage);
        // Hits are tested from the eye, not from the visual rayStart.
        Vec3 from = god.getEyePosition();
        Vec3 to = rayEnd(level, god, 1.0f);

        // Everything the beam actually reaches is judged — the swept box catches
        // mobs standing in the beam, not just the spot it ends on.
        double width = rayWidth(god);
        for (var target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(width + 1.0))) {
            if (target == god || !target.isAlive()) continue;
            // Counts the entity only if the segment passes within width of its hitbox.
            AABB box = target.getBoundingBox().inflate(width);
            if (!box.contains(from) && box.clip(from, to).isEmpty()) continue;
            touch(god, target, k, true);
        }

        // Vegetation grows around the spot where the beam lands.
        RandomSource random = god.getRandom();
        // 6, 10 or 14 tries by stage, since 9.6 and 14.4 round.
        for (int i = 0, tries = Math.round(6 * k); i < tries; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double dist = 2.5 * Math.sqrt(Math.max(1.0, god.getScale())) * Math.sqrt(random.nextDouble());
            BlockPos at = BlockPos.containing(
                    to.x + Math.cos(angle) * dist,
                    to.y + 1,
                    to.z + Math.sin(angle) * dist);
            // A denial chance of 1 always passes, so spreading soils take the beam every time.
            grow(level, god, at, 3, 1, random);
        }

        // A hum at the beam's end every half second.
        if (god.tickCount % 10 == 0)
            level.playSound(null, to.x, to.y, to.z,
                    SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 1.0f, 1.9f);
    }

    private static final Map<UUID, Long> LIFTED = new HashMap<>();
    /**
     * Both map an entity UUID to the game time of its latest touch.
     */
    private static final Map<UUID, Long> CURING = new HashMap<>();

    /** Eases lifted zombie villagers back down once the beam has moved on. */
    static void settle(ServerLevel level) {
        long now = level.getGameTime();
        // CURING entries for villagers that have since despawned would
        // accumulate, so prune stale ones every 30 seconds.
        if (now % 600L == 0) {
            // Drops entries older than 2400 ticks, or dated in the future once game time has been
            // set back.
            CURING.values().removeIf(t -> now - t > 2400L || now < t);
        }
        if (LIFTED.isEmpty()) return;
        // Entries for unloaded entities stay until they load or forget() runs.
        LIFTED.entrySet().removeIf(entry -> {
            var entity = level.getEntity(entry.getKey());
            // Eight ticks without the beam releases it.
            if (entity != null && (now - entry.getValue() > 8 || now < entry.getValue())) {
                entity.setNoGravity(false);
                return true;
            }
            return false;
        });
    }

    // --- The touch --------------------------------------------------------

    private static void touch(ServerPlayer god, LivingEntity target, float k, boolean ray) {
        // Zombie villagers are cured rather than judged, so this goes first.
        if (target instanceof ZombieVillager zv) {
            // Must come before the undead test, because zombie villagers would pass it.
            cure(god, zv, ray);
            return;
        }

        if (undead(target)) {
            // Owned undead are spared.
            if (target instanceof OwnableEntity owned
                    && owned.getOwnerUUID() != null) return;

            // Allies are spared too.
            if (god.isAlliedTo(target)) return;

            boolean boss = target.getType().is(Tags.EntityTypes.BOSSES)
                    || target.getMaxHealth() > 400.0f;
            float damage;
            if (ray) {
                // Ray damage is flat by stage: 30, 48 or 72.
                damage = 30f * k;
            } else if (boss) {
                damage = 12f * k;
            } else {
                // Plain undead in the aura die in one pass.
                float pool = target.getMaxHealth() + target.getAbsorptionAmount();
                // At least 1000, or four times health plus absorption, so one pulse kills.
                damage = Math.max(1000f, pool * 4f);
            }
            // Without this, hurt is ignored during the cooldown left by the previous pulse.
            target.invulnerableTime = 0;
            // FX fire only for a death caused by this hit.
            boolean wasAlive = target.isAlive();
            target.hurt(ModDamageTypes.holyLight(god), damage);
            if (ray && target.isAlive()) target.igniteForSeconds(1.0f);
            if (wasAlive && !target.isAlive())
                fx(god, MiracleFxPayload.PURIFIED, target.position()
                        .add(0, target.getBbHeight() * 0.5, 0), target.getBbHeight());
            return;
        }

        // Mending the hurt: an injured, burning or harmed villager counts as
        // healed.
        if (target instanceof Villager v
                && (v.getHealth() < v.getMaxHealth() - 0.5f || v.isOnFire()
                    || v.getActiveEffects().stream().anyMatch(e
                        -> e.getEffect().value().getCategory()
                           == MobEffectCategory.HARMFUL))) {
            // Must run before healing, which clears the conditions that qualify.
            Faith.healed(god, v);
        }

        // Everyone else: the wounded mend, fire goes out, and harmful effects are removed.
        target.heal((ray ? 0.6f : 1.25f) * k);
        target.clearFire();
        // Collected first, so the active-effect collection is not changed while it is iterated.
        List<MobEffectInstance> bad = new ArrayList<>();
        for (var effect : target.getActiveEffects())
            if (effect.getEffect().value().getCategory()
                    == MobEffectCategory.HARMFUL) bad.add(effect);
        for (var effect : bad) target.removeEffect(effect.getEffect());
    }

    /**
     * The undead test: inverted heal/harm, the undead tag, or sensitivity
     * to smite.
     */
    static boolean undead(LivingEntity target) {
        return target.isInvertedHealAndHarm()
                || target.getType().is(EntityTypeTags.UNDEAD)
                || target.getType().is(EntityTypeTags.SENSITIVE_TO_SMITE);
    }

    /** Cures in place: chip the conversion forward; judgment lifts them off the ground. */
    private static void cure(ServerPlayer god, ZombieVillager zombie, boolean ray) {
        var access = (ZombieVillagerAccessor) zombie;
        // Ray gives 40 ticks; bless gives 160 to 239 ticks.
        int frac = ray ? 40 : 160 + zombie.getRandom().nextInt(80);
        if (!zombie.isConverting()) {
            // Bless from scratch takes 160–240 ticks; judgment takes 40.
            access.divinity$startConverting(god.getUUID(), frac);
        } else if (access.divinity$conversionTime() > frac) {
            // Only shortens a running countdown; it never extends one.
            access.divinity$setConversionTime(frac);
        }
        // converted() uses this mark to tell holy-light cures from others.
        CURING.put(zombie.getUUID(), zombie.level().getGameTime());
        if (ray) {
            LIFTED.put(zombie.getUUID(), zombie.level().getGameTime());
            zombie.setNoGravity(true);

            // Only rise while within a block of the ground below, so it hovers rather than climbs.
            BlockPos pos = zombie.blockPosition();
            double ground = Double.NEGATIVE_INFINITY;
            for (int d = 0; d < 3; d++) {
                // The block at depth d + 1 has its top at pos.getY() - d. If nothing is found
                // within three blocks, ground stays at negative infinity and there is no lift.
                if (!zombie.level().getBlockState(pos.below(d + 1)).isAir()) { ground = pos.getY() - d; break; }
            }
            double lift = (zombie.getY() - ground < 1.0) ? 0.06 : 0.0;
            // Horizontal drift is halved and vertical motion is replaced by the lift.
            zombie.setDeltaMovement(zombie.getDeltaMovement().multiply(0.5, 0.0, 0.5).add(0, lift, 0));
            zombie.hurtMarked = true; // sync the new motion to clients
        }
    }

    /** Entity removed: drop its cure-state. */
    public static void forget(Entity entity) {
        // Discarded entries are kept so converted() can still match them. The periodic prune
        // clears any leftovers.
        if (entity.getRemovalReason() != Entity.RemovalReason.DISCARDED)
            CURING.remove(entity.getUUID());
        // Gravity is restored only if the beam had lifted it.
        if (LIFTED.remove(entity.getUUID()) != null) entity.setNoGravity(false);
    }

    /** The conversion finished in-place: hand the villager off cleanly and celebrate. */
    public static void converted(Entity from, Entity to) {
        if (!(from instanceof ZombieVillager)) return;
        // Nothing to celebrate unless holy light was curing it.
        if (CURING.remove(from.getUUID()) == null) return;
        LIFTED.remove(from.getUUID());
        // Kind 1 marks a cure; undead kills use kind 0.
        if (to.level() instanceof ServerLevel level)
            PacketDistributor.sendToPlayersNear(level, null,
                    to.getX(), to.getY(), to.getZ(), 96,
                    new MiracleFxPayload(MiracleFxPayload.REBORN,
                            to.getX(), to.getY() + to.getBbHeight() * 0.5,
                            to.getZ(), to.getBbHeight()));
    }

    // --- Helpers ----------------------------------------------------------

    private static void grow(ServerLevel level, ServerPlayer god, BlockPos top, int depth,
            int denialChance, RandomSource random) {
        var mode = god.gameMode.getGameModeForPlayer();
        var pos = top.mutable();
        // Walk down to the first block (within depth), then bone-meal it if
        // it is a valid target the god may touch.
        for (int i = 0; i <= depth; i++, pos.move(0, -1, 0)) {
            // Stops at unloaded positions instead of loading them.
            if (!level.isLoaded(pos)) return;
            var state = level.getBlockState(pos);
            if (state.isAir()) continue;
            if (!(state.getBlock() instanceof BonemealableBlock grower)
                    || !grower.isValidBonemealTarget(level, pos, state)
                    || grower instanceof MossBlock
                    || !god.mayInteract(level, pos)
                    || god.blockActionRestricted(level, pos, mode)) return;
            // Spreading soils (grass, nylium) only take it one time in denialChance.
            boolean spreader = grower instanceof GrassBlock
                    || grower instanceof NyliumBlock;
            // Guards nextInt against a zero or negative bound, which it would reject.
            if (spreader && random.nextInt(Math.max(1, denialChance)) != 0) return;
            var at = pos.immutable();
            // A fresh stack each time, so the god's inventory is never spent.
            var bone = new ItemStack(Items.BONE_MEAL);
            if (BoneMealItem.applyBonemeal(bone, level, at, god))
                level.levelEvent(1505, at, 6);
            return;
        }
    }

    private static void fx(ServerPlayer god, int kind, Vec3 at, double size) {
        // Size is clamped to 0.5–16 blocks before sending.
        PacketDistributor.sendToPlayersNear(god.serverLevel(), null,
                at.x, at.y, at.z, 96,
                new MiracleFxPayload(kind, at.x, at.y, at.z,
                        (float) Mth.clamp(size, 0.5, 16.0)));
    }
}
