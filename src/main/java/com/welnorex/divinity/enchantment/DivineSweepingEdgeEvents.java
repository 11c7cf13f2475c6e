/*
 * Turns an attack with a Divine Sweeping Edge weapon into a cone-shaped wave that moves forward
 * over server ticks and strikes living entities as it passes. tryTriggerSweep checks the
 * enchantment level and the SWEEP ability, then launch resolves the aim, records attack strength,
 * critical and sprint state, queues a Wave in the shared WAVES list and plays sounds and effects.
 * onServerTick advances every queued wave once per tick. Each advance filters entities by a
 * bounding box, exact cone geometry, targeting rules and line of sight, then calls strike. strike
 * posts an AttackEntityEvent while VIRTUAL_HIT_DEPTH is raised, so listeners can check
 * isVirtualHitInProgress, and then applies damage, item callbacks, knockback and stats.
 */
package com.welnorex.divinity.enchantment;

import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.registry.ModDamageTypes;
import com.welnorex.divinity.registry.ModEnchantments;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Divine Sweeping Edge: an attack launches a cone-shaped sweep wave that advances over several ticks. */
public final class DivineSweepingEdgeEvents {
    /**
     * Passed as the second argument to DivineScaling.reach wherever a value grows with the
     * enchantment level: length, coneGrowth and strike's knockback.
     */
    public static final int NATURAL_MAX_LEVEL = 3;

    /**
     * length is LENGTH_PER_LEVEL times the scaled level, passed with MAX_LENGTH to
     * DivineScaling.clamp.
     */
    private static final double LENGTH_PER_LEVEL = 2.0;
    private static final double MAX_LENGTH = 36.0;
    /**
     * Cone shape constants used by halfAngle: the cone's lateral extent is CONE_START_RADIUS plus
     * coneGrowth scaled by how far along the wave a point lies.
     */
    private static final double CONE_START_RADIUS = 0.95;
    private static final double CONE_GROWTH_BASE = 1.45;
    private static final double CONE_GROWTH_PER_LEVEL = 0.95;
    private static final double MAX_CONE_GROWTH = 22.0;
    /**
     * Half-thickness of the blade plane grows with distance, so thickness(4) = 1.10 + 0.72 = 1.82
     * blocks.
     */
    private static final double THICKNESS_BASE = 1.10;
    private static final double THICKNESS_PER_BLOCK = 0.18;
    /**
     * Targets whose center is 0.2 blocks or less ahead of the origin along the wave direction are
     * rejected by reaches, which excludes anything beside or behind the player.
     */
    private static final double MIN_FORWARD_DISTANCE = 0.2;
    /**
     * strike computes knockback as min(2.5, CUSTOM_KNOCKBACK_BASE + CUSTOM_KNOCKBACK_PER_LEVEL *
     * scaled level) plus half of any positive enchantment or sprint knockback.
     */
    private static final double CUSTOM_KNOCKBACK_BASE = 0.28;
    private static final double CUSTOM_KNOCKBACK_PER_LEVEL = 0.10;
    /**
     * Counts only strikes that dealt damage. Once blows reaches this value, advance returns true
     * and the wave is removed even if targets remain.
     */
    private static final int MAX_HITS_PER_WAVE = 96;
    /**
     * visuals keeps counting past this value, but only the first 16 successful strikes spawn a hit
     * effect.
     */
    private static final int MAX_HIT_VISUALS = 16;

    /**
     * In-flight waves: launch appends, onServerTick removes finished ones, and a server stop
     * clears the list so no wave keeps an old player or level.
     */
    private static final List<Wave> WAVES = new ArrayList<>();
    /**
     * Nesting counter per thread: strike raises it around posting its AttackEntityEvent, so a
     * strike started from inside that event still reads as virtual.
     */
    private static final ThreadLocal<Integer> VIRTUAL_HIT_DEPTH = ThreadLocal.withInitial(() -> 0);

    private DivineSweepingEdgeEvents() {
    }

    /**
     * Only the tick driver and the stop cleanup are registered here; waves start only when
     * tryTriggerSweep is called.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(DivineSweepingEdgeEvents::onServerTick);
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, event -> WAVES.clear());
    }

    /**
     * True only while a wave's AttackEntityEvent is being handled, which lets listeners tell wave
     * hits apart from ordinary attacks.
     */
    public static boolean isVirtualHitInProgress() {
        return VIRTUAL_HIT_DEPTH.get() > 0;
    }

    /**
     * An empty stack returns 0 before any registry lookup; otherwise registryOrThrow and
     * getHolderOrThrow throw if the enchantment is not registered.
     */
    public static int getDivineSweepingEdgeLevel(Player player, ItemStack stack) {
        if (stack.isEmpty()) return 0;
        Registry<Enchantment> enchantments = player.level().registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        Holder.Reference<Enchantment> enchantment = enchantments.getHolderOrThrow(ModEnchantments.DIVINE_SWEEPING_EDGE);
        return stack.getEnchantmentLevel(enchantment);
    }

    public static double length(int level) {
        return DivineScaling.clamp(LENGTH_PER_LEVEL * DivineScaling.reach(level, NATURAL_MAX_LEVEL), MAX_LENGTH);
    }

    /**
     * Extra lateral spread reached at the end of the cone: CONE_GROWTH_BASE plus
     * CONE_GROWTH_PER_LEVEL per scaled level, passed with MAX_CONE_GROWTH to DivineScaling.clamp.
     */
    public static double coneGrowth(int level) {
        return DivineScaling.clamp(CONE_GROWTH_BASE + CONE_GROWTH_PER_LEVEL * DivineScaling.reach(level, NATURAL_MAX_LEVEL), MAX_CONE_GROWTH);
    }

    /**
     * Blocks advanced per tick. For length 6 the speed is 1.8 + 0.6 = 2.4, so the front reaches
     * 2.4, 4.8 and then 6.0, finishing on the third tick.
     */
    public static double waveSpeed(double length) {
        return Math.min(5.5, 1.8 + length * 0.10);
    }

    /**
     * Returns the cone half-angle at a distance as atan2(lateral, d), clamped to [0.32, 1.35]
     * radians. For length 6, growth 3 and distance 3, the ratio is 0.5, lateral is 0.95 + 1.5 =
     * 2.45 and the angle is about 0.685. At distance 0, d becomes 0.3 and the ratio is floored to
     * 0.1, giving about 1.34.
     */
    public static double halfAngle(double distance, double length, double coneGrowth) {
        double d = Math.max(0.3, distance);
        double lateral = CONE_START_RADIUS + coneGrowth * Math.min(1.0, Math.max(0.1, d / Math.max(0.5, length)));
        return Math.min(1.35, Math.max(0.32, Math.atan2(lateral, d)));
    }

    public static double thickness(double distance) {
        return THICKNESS_BASE + THICKNESS_PER_BLOCK * Math.max(0.0, distance);
    }

    /**
     * side is forward crossed with world up, falling back to world X when forward is nearly
     * vertical. It is then tilted toward up by a seeded angle: bit 0 picks the sign and bits 1 to
     * 3 add 0 to 7 steps of 0.045 to 0.18. For seed 5 the tilt is -(0.18 + 2*0.045) = -0.27
     * radians. normal is perpendicular to both forward and the tilted side.
     */
    public static Vec3[] bladeAxes(Vec3 forward, int seed) {
        Vec3 side = forward.cross(new Vec3(0.0, 1.0, 0.0));
        if (side.lengthSqr() < 1.0E-6) side = new Vec3(1.0, 0.0, 0.0);
        side = side.normalize();
        Vec3 up = forward.cross(side).normalize();
        double tilt = ((seed & 1) == 0 ? 1.0 : -1.0) * (0.18 + ((seed >> 1) & 7) * 0.045);
        side = side.scale(Math.cos(tilt)).add(up.scale(Math.sin(tilt))).normalize();
        Vec3 normal = forward.cross(side).normalize();
        return new Vec3[] {side, normal};
    }

    /**
     * Launches a sweep wave if the main-hand weapon has Divine Sweeping Edge with the sweep
     * ability enabled; returns whether a wave was launched.
     */
    public static boolean tryTriggerSweep(ServerPlayer player, LivingEntity directPrimaryTarget,
            float attackStrength, boolean vanillaWillConsumeDurability) {
        ItemStack weapon = player.getMainHandItem();
        int level = getDivineSweepingEdgeLevel(player, weapon);
        if (level <= 0 || !DivineAbilities.isEnabled(weapon, DivineAbility.SWEEP)) return false;
        launch(player, weapon, level, directPrimaryTarget, attackStrength, vanillaWillConsumeDurability);
        return true;
    }

    /**
     * The aim resolver is told whether there was no direct target. The direct target is put in hit
     * at once, so the wave never damages it a second time.
     */
    private static void launch(ServerPlayer player, ItemStack weapon, int enchantmentLevel,
            LivingEntity directPrimaryTarget, float attackStrength, boolean vanillaWillConsumeDurability) {
        ServerLevel level = player.serverLevel();
        Vec3 origin = player.getEyePosition();
        double growth = coneGrowth(enchantmentLevel);
        DivineAim.Aim aim = DivineAim.resolve(level, player, origin, player.getLookAngle().normalize(),
            length(enchantmentLevel), directPrimaryTarget == null);
        Vec3 direction = aim.direction();
        double length = aim.length();
        boolean wall = aim.wall();

        // The same seed goes to the Wave's bladeAxes and to DivineEnchantFx.sweep, so hit
        // detection uses the tilt that is shown.
        int seed = player.tickCount & 0xFFFF;
        float strength = Math.max(0.0F, Math.min(1.0F, attackStrength));
        // A critical needs a charge above 0.9 and falling while airborne, and is ruled out by
        // climbing, water, blindness, riding or sprinting.
        boolean critical = strength > 0.9F && player.fallDistance > 0.0F && !player.onGround()
            && !player.onClimbable() && !player.isInWater() && !player.hasEffect(MobEffects.BLINDNESS)
            && !player.isPassenger() && !player.isSprinting();
        // Sprint knockback needs a charge above 0.9 while sprinting. needsRealDurability is true
        // only when the vanilla attack will not itself consume durability.
        Wave wave = new Wave(player, level, weapon, origin, direction, bladeAxes(direction, seed),
            length, growth, enchantmentLevel, strength, (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE),
            critical, strength > 0.9F && player.isSprinting(), !vanillaWillConsumeDurability);
        if (directPrimaryTarget != null) wave.hit.add(directPrimaryTarget.getId());
        WAVES.add(wave);

        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP,
            SoundSource.PLAYERS, 1.0F, 0.9F);
        // Pitch drops with length: length 6 gives 1.65 - 0.075 = 1.575, and the drop stops at 0.45
        // once length reaches 36.
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.TRIDENT_RIPTIDE_1.value(),
            SoundSource.PLAYERS, 0.55F, 1.65F - (float) Math.min(0.45, length * 0.0125));
        DivineEnchantFx.sweep(level, player, origin, direction, length, growth, seed, enchantmentLevel, wall);
    }

    private static final class Wave {
        final ServerPlayer player;
        final ServerLevel level;
        /**
         * realWeapon is the player's actual stack, compared by identity in strike. weapon is a
         * copy taken at launch, so damage and knockback use the launch-time enchantments even if
         * the hand stack changes.
         */
        final ItemStack realWeapon;
        final ItemStack weapon;
        final Vec3 origin, forward, side, normal;
        final double length, growth, speed;
        final int enchantmentLevel;
        final float strength, baseDamage;
        final boolean critical, sprintKnockback;
        boolean needsRealDurability;
        /**
         * Entity ids already handled, including targets that were blocked from view, so nobody is
         * tested twice by one wave.
         */
        final IntSet hit = new IntOpenHashSet();
        /**
         * Distance the wave has covered along forward; it starts at 0 and only grows.
         */
        double front;
        int blows, visuals;

        Wave(ServerPlayer player, ServerLevel level, ItemStack weapon, Vec3 origin, Vec3 forward,
                Vec3[] axes, double length, double growth, int enchantmentLevel, float strength,
                float baseDamage, boolean critical, boolean sprintKnockback, boolean needsRealDurability) {
            this.player = player;
            this.level = level;
            this.realWeapon = weapon;
            this.weapon = weapon.copy();
            this.origin = origin;
            this.forward = forward;
            this.side = axes[0];
            this.normal = axes[1];
            this.length = length;
            this.growth = growth;
            this.speed = waveSpeed(length);
            this.enchantmentLevel = enchantmentLevel;
            this.strength = strength;
            this.baseDamage = baseDamage;
            this.critical = critical;
            this.sprintKnockback = sprintKnockback;
            this.needsRealDurability = needsRealDurability;
        }

        /**
         * Returns true when the wave should be dropped: the owner is removed, dead or in another
         * level, the hit cap is reached, or the front has reached length. Each call tests only the
         * slice between the old and new front.
         */
        boolean advance() {
            if (player.isRemoved() || !player.isAlive() || player.level() != level) return true;
            double previous = front;
            front = Math.min(length, front + speed);
            AABB area = sectorBounds(previous, front);
            List<LivingEntity> candidates = level.getEntitiesOfClass(LivingEntity.class, area,
                entity -> entity != player && entity.isAlive() && !hit.contains(entity.getId()));
            for (LivingEntity target : candidates) {
                if (blows >= MAX_HITS_PER_WAVE) return true;
                if (!reaches(target, previous, front) || !DivineTargeting.canAffect(player, target)) continue;
                // Marked before the line-of-sight check and strike, so a target behind a wall or
                // one that refuses the hit is not retried on later ticks.
                hit.add(target.getId());
                if (!canSee(target) || !DivineSweepingEdgeEvents.strike(this, target)) continue;
                blows++;
                if (visuals++ < MAX_HIT_VISUALS) {
                    DivineEnchantFx.sweepHit(level, target.position().add(0.0, target.getBbHeight() * 0.5, 0.0),
                        forward, enchantmentLevel);
                }
            }
            return front >= length;
        }

        /** Padded axis-aligned bounds around the cone slice between the two distances. */
        private AABB sectorBounds(double from, double to) {
            double maxHalf = halfAngle(to, length, growth);
            double lateral = Math.sin(maxHalf) * to;
            double back = Math.max(0.0, from - 1.5) * Math.cos(maxHalf);
            Vec3 near = origin.add(forward.scale(back));
            Vec3 far = origin.add(forward.scale(to));
            double pad = thickness(to) + 2.0;
            AABB box = new AABB(near, far);
            box = box.minmax(new AABB(far.add(side.scale(lateral)), far.subtract(side.scale(lateral))));
            Vec3 midTip = origin.add(forward.scale(Math.cos(maxHalf) * to));
            box = box.minmax(new AABB(midTip.add(side.scale(lateral)), midTip.subtract(side.scale(lateral))));
            return box.inflate(pad);
        }

        /**
         * Projects the target's center onto forward, side and normal. r is the distance within the
         * blade plane. The target must lie within (from - halfWidth - 0.75, to + halfWidth],
         * inside the half-angle widened by its own angular half-width (a 0.6-wide target at r=3
         * adds atan2(0.3, 3) ≈ 0.10), and within the plane's thickness plus half its height.
         */
        private boolean reaches(LivingEntity target, double from, double to) {
            Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
            Vec3 rel = center.subtract(origin);
            double f = rel.dot(forward);
            if (f <= MIN_FORWARD_DISTANCE) return false;
            double s = rel.dot(side);
            double u = rel.dot(normal);
            double r = Math.sqrt(f * f + s * s);
            double halfWidth = target.getBbWidth() * 0.5;
            if (r > to + halfWidth || r <= from - halfWidth - 0.75) return false;
            double angle = Math.atan2(Math.abs(s), f);
            if (angle > halfAngle(r, length, growth) + Math.atan2(halfWidth, Math.max(0.5, r))) return false;
            return Math.abs(u) <= thickness(r) + target.getBbHeight() * 0.5;
        }

        /** Line of sight from the wave origin to the target's center or eyes. */
        private boolean canSee(LivingEntity target) {
            Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
            if (clear(center)) return true;
            return clear(target.getEyePosition());
        }

        /**
         * Collision shapes block the ray and fluids are ignored; MISS means nothing lies between
         * the origin and the point.
         */
        private boolean clear(Vec3 to) {
            return SableCompat.clip(level, new ClipContext(origin, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.MISS;
        }
    }

    /**
     * Iterates a copy, so removing finished waves does not disturb the loop; waves launched during
     * this tick start advancing on the next.
     */
    private static void onServerTick(ServerTickEvent.Post event) {
        if (WAVES.isEmpty()) return;
        for (Wave wave : new ArrayList<>(WAVES)) {
            if (wave.advance()) WAVES.remove(wave);
        }
    }

    /** Applies a vanilla-like melee hit to the target; returns whether it took damage. */
    private static boolean strike(Wave wave, LivingEntity target) {
        ServerPlayer player = wave.player;
        ServerLevel level = wave.level;
        if (!target.isAttackable() || target.skipAttackInteraction(player)) return false;
        if (target instanceof Player targetPlayer && !player.canHarmPlayer(targetPlayer)) return false;

        // The finally block restores the depth even if a listener throws, and drops the
        // ThreadLocal entry when it returns to zero.
        VIRTUAL_HIT_DEPTH.set(VIRTUAL_HIT_DEPTH.get() + 1);
        boolean interrupted;
        try {
            interrupted = NeoForge.EVENT_BUS.post(new AttackEntityEvent(player, target)).isCanceled();
        } finally {
            int depth = VIRTUAL_HIT_DEPTH.get() - 1;
            if (depth <= 0) VIRTUAL_HIT_DEPTH.remove();
            else VIRTUAL_HIT_DEPTH.set(depth);
        }
        if (interrupted) return false;

        ItemStack weapon = wave.weapon;
        DamageSource source = ModDamageTypes.divineSweep(player);
        // modifyDamage returns the base plus enchantment bonuses; the difference is kept apart
        // because it scales differently and triggers magicCrit.
        float rawEnchantDamage = EnchantmentHelper.modifyDamage(level, weapon, target, source, wave.baseDamage);
        float rawExtraDamage = rawEnchantDamage - wave.baseDamage;
        float strength = wave.strength;
        // Same charge scaling as a vanilla attack: strength 0.5 gives 0.2 + 0.25*0.8 = 0.4, so a
        // base of 7 becomes 2.8. The enchantment extra scales linearly instead.
        float baseDamage = wave.baseDamage * (0.2F + strength * strength * 0.8F);
        float extraDamage = rawExtraDamage * strength;

        // Listeners may turn the critical on or off or change its multiplier; only the base part
        // is multiplied.
        CriticalHitEvent criticalEvent = CommonHooks.fireCriticalHit(player, target, wave.critical, wave.critical ? 1.5F : 1.0F);
        if (criticalEvent.isCriticalHit()) baseDamage *= criticalEvent.getDamageMultiplier();
        float damage = baseDamage + extraDamage;
        damage += weapon.getItem().getAttackDamageBonus(target, damage, source);
        if (damage <= 0.0F) return false;

        float healthBefore = target.getHealth();
        if (!target.hurt(source, damage)) return false;
        EnchantmentHelper.doPostAttackEffectsWithItemSource(level, target, source, weapon);

        // The real weapon takes the item callbacks, and so durability, only if the wave still owes
        // durability and the player still holds that exact stack. Otherwise a throwaway copy takes
        // them. Clearing the flag limits real wear to one strike per wave.
        boolean appliedOriginalDurability = wave.needsRealDurability && player.getMainHandItem() == wave.realWeapon;
        ItemStack callbackStack = appliedOriginalDurability ? wave.realWeapon : weapon.copy();
        callbackStack.hurtEnemy(target, player);
        callbackStack.postHurtEnemy(target, player);
        if (appliedOriginalDurability) wave.needsRealDurability = false;

        player.setLastHurtMob(target);
        // Example: with sprint knockback and no enchantment knockback, rawKnockback is 1 and adds
        // 0.5 to the level-based part. The negated direction pushes targets along the wave's
        // horizontal heading.
        float rawKnockback = EnchantmentHelper.modifyKnockback(level, weapon, target, source, 0.0F);
        if (wave.sprintKnockback) rawKnockback += 1.0F;
        double knockback = Math.min(2.5, CUSTOM_KNOCKBACK_BASE
            + CUSTOM_KNOCKBACK_PER_LEVEL * DivineScaling.reach(wave.enchantmentLevel, NATURAL_MAX_LEVEL))
            + Math.max(0.0F, rawKnockback) * 0.5;
        target.knockback(knockback, -wave.forward.x, -wave.forward.z);
        if (criticalEvent.isCriticalHit()) player.crit(target);
        if (extraDamage > 0.0F) player.magicCrit(target);
        // Damage is measured from the drop in health, so the stat reflects what was actually lost;
        // it is recorded in tenths.
        float damageDone = Math.max(0.0F, healthBefore - target.getHealth());
        if (damageDone > 0.0F) {
            player.awardStat(Stats.DAMAGE_DEALT, Math.round(damageDone * 10.0F));
        }
        return true;
    }
}
