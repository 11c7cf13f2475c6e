/*
 * Runs a two-stance knockback ability tied to an enchantment on the main-hand item, with each
 * server player's stance kept in a weak map of Stance records. startForcefield and startCharge
 * open a stance, and onPlayerTick then keeps it going every tick. While the forcefield is up, the
 * tick pushes nearby entities and reflects projectiles; while charging, it watches for the sneak
 * key to be let go. Releasing a charge, through stopUse or by unsneaking, fires a one-off blast
 * whose force grows with charge time. clearState ends a stance by dropping the map entry, removing
 * the speed modifier and syncing OFF to the effect layer; dimension change and respawn go through
 * it, while login and logout reset the entry and modifier directly.
 */
package com.welnorex.divinity.enchantment;

import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.entity.ColossusBreakFree;
import com.welnorex.divinity.registry.ModEnchantments;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Static-only holder with a private constructor; all mutable per-player state lives in STANCES.
 */
public final class DivineKnockbackEvents {

    /**
     * Passed to DivineScaling.reach as the natural ceiling when turning an enchantment level into
     * the effective scale used by every radius and force formula here.
     */
    public static final int NATURAL_MAX_LEVEL = 3;

    private static final ResourceLocation FIELD_MOVEMENT_MODIFIER_ID =
            ResourceLocation.fromNamespaceAndPath("divinity", "divine_knockback_forcefield_slowdown");
    /**
     * ADD_MULTIPLIED_TOTAL multiplies the final movement speed by 1 + (-0.8) = 0.2, so a
     * forcefield holder moves at a fifth of normal speed. The fixed id lets hasModifier find it,
     * so adding and removing it by id stays idempotent.
     */
    private static final AttributeModifier FIELD_MOVEMENT_MODIFIER = new AttributeModifier(
            FIELD_MOVEMENT_MODIFIER_ID,
            -0.8,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
    );

    /**
     * Field size and push grow linearly with the effective level. For example, if reach yields 3,
     * the radius is 2.0 + 1.10*3 = 5.3 blocks and the per-tick push is 0.18 + 0.05*3 = 0.33.
     */
    private static final double FIELD_RADIUS_BASE = 2.0;
    private static final double FIELD_RADIUS_PER_LEVEL = 1.10;
    private static final double FIELD_PUSH_BASE = 0.18;
    private static final double FIELD_PUSH_PER_LEVEL = 0.05;
    /**
     * If reach yields 3, the blast radius is 3 + 2*3 = 9 blocks and the base force is 0.75 +
     * 0.45*3 = 2.1, before charge time is added in blastForce.
     */
    private static final double BLAST_RADIUS_BASE = 3.0;
    private static final double BLAST_RADIUS_PER_LEVEL = 2.0;
    private static final double BLAST_FORCE_BASE = 0.75;
    private static final double BLAST_FORCE_PER_LEVEL = 0.45;
    /**
     * Projectiles caught in a blast are launched at force times this times falloff, so they leave
     * slightly faster than mobs are pushed.
     */
    private static final double BLAST_PROJECTILE_SPEED_MULTIPLIER = 1.2;

    /**
     * Upper clamps applied after scaling, so very high enchantment levels cannot grow the search
     * boxes or blast force without bound.
     */
    private static final double MAX_FIELD_RADIUS = 24.0;
    private static final double MAX_BLAST_RADIUS = 40.0;
    public static final double MAX_BLAST_FORCE = 10.0;

    /**
     * Added to the blast radius in the falloff denominator, so an entity right at the edge still
     * gets 1 - r/(r + 0.5) rather than zero, before the 0.25 floor applies.
     */
    private static final double FALLOFF_PADDING = 0.5;

    /**
     * Squared-length threshold below which a direction vector counts as zero. A fallback direction
     * (look angle, or +X) is used instead, so a near-zero vector is never normalized.
     */
    private static final double EPSILON = 1.0e-6;

    // Ship impulse per unit of field push / blast force, handed to the Sable
    // layer.
    private static final double SHIP_FIELD_IMPULSE = 40.0;
    /**
     * With a blast force of 2.1, the ship layer receives an impulse of 250 * 2.1 = 525.
     */
    private static final double SHIP_BLAST_IMPULSE = 250.0;

    // Per-tick cap on ripple effects so large fields stay bounded.
    private static final int MAX_RIPPLES_PER_TICK = 4;

    /**
     * Byte codes passed to DivineEnchantFx when syncing state. OFF is never stored in STANCES:
     * each write sets FORCEFIELD or CHARGING, and clearState removes the entry instead.
     */
    public static final byte MODE_OFF = 0;
    public static final byte MODE_FORCEFIELD = 1;
    public static final byte MODE_CHARGING = 2;

    /**
     * A missing entry means MODE_OFF. Weak keys let an unreferenced player drop out, but logout
     * and login still remove the entry explicitly.
     */
    private static final Map<ServerPlayer, Stance> STANCES = new WeakHashMap<>();

    private DivineKnockbackEvents() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(DivineKnockbackEvents::onPlayerTick);
        // A forcefield holder can't land attacks.
        NeoForge.EVENT_BUS.addListener(DivineKnockbackEvents::onAttackEntity);
        NeoForge.EVENT_BUS.addListener(DivineKnockbackEvents::onLoggedIn);
        NeoForge.EVENT_BUS.addListener(DivineKnockbackEvents::onLoggedOut);
        NeoForge.EVENT_BUS.addListener(DivineKnockbackEvents::onChangedDimension);
        NeoForge.EVENT_BUS.addListener(DivineKnockbackEvents::onRespawn);
        NeoForge.EVENT_BUS.addListener(DivineKnockbackEvents::onStartTracking);
    }

    /**
     * Per-player record. chargeStart is the game time the charge began (0 in forcefield mode).
     * level caches the last seen enchantment level so the tick handler resyncs clients only when
     * it changes.
     */
    private static final class Stance {
        byte mode = MODE_OFF;
        long chargeStart;
        int level;
    }

    /**
     * Only the forcefield stance blocks melee; charging or stance-less players attack normally.
     */
    private static void onAttackEntity(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        if (isForcefieldActive(player)) {
            event.setCanceled(true);
        }
    }

    /**
     * Whether {@code player} is currently holding the fully active forcefield
     * stance (not charging, not off).
     */
    public static boolean isForcefieldActive(Player player) {
        // STANCES is keyed by ServerPlayer, so any other player instance can have no entry and
        // reports false.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }
        Stance stance = STANCES.get(serverPlayer);
        return stance != null && stance.mode == MODE_FORCEFIELD;
    }

    private static byte mode(ServerPlayer player) {
        Stance stance = STANCES.get(player);
        return stance == null ? MODE_OFF : stance.mode;
    }

    public static void startForcefield(ServerPlayer player) {
        // Sneaking is reserved for charging, so a start while sneaking is ignored here and left to
        // startCharge.
        if (!isValidPlayer(player) || player.isShiftKeyDown()) {
            return;
        }

        int level = getKnockbackAbilityLevel(player, player.getMainHandItem());
        if (level <= 0) {
            // With no usable level (item swapped or ability disabled), any leftover stance is
            // cleared silently instead of left running.
            clearState(player, false);
            return;
        }

        // An early return avoids replaying the activation sound and resending the sync on repeated
        // calls.
        if (mode(player) == MODE_FORCEFIELD) {
            return;
        }

        // Reusing an existing Stance lets a charging player switch straight to the forcefield.
        // chargeStart is zeroed because it only matters while charging.
        Stance stance = STANCES.computeIfAbsent(player, ignored -> new Stance());
        stance.mode = MODE_FORCEFIELD;
        stance.chargeStart = 0L;
        stance.level = level;

        // The penalty is applied immediately rather than waiting for the next tick.
        applyMovementPenalty(player);
        DivineEnchantFx.knockbackState(player, MODE_FORCEFIELD, level, 0L);

        player.serverLevel().playSound(
                null,
                player.blockPosition(),
                SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS,
                0.75F,
                1.15F
        );
    }

    /**
     * While sneaking: switch to charging. The charging stance is synced to
     * clients; the charged blast fires on release (see {@link #stopUse}) or
     * when the player stops sneaking.
     */
    public static void startCharge(ServerPlayer player) {
        // The mirror of startForcefield's check: charging needs the sneak key held.
        if (!isValidPlayer(player) || !player.isShiftKeyDown()) {
            return;
        }

        int level = getKnockbackAbilityLevel(player, player.getMainHandItem());
        if (level <= 0) {
            clearState(player, false);
            return;
        }

        if (mode(player) == MODE_CHARGING) {
            return;
        }

        // Charging lifts the forcefield slowdown, so a player switching from forcefield to charge
        // regains full speed.
        removeMovementPenalty(player);

        Stance stance = STANCES.computeIfAbsent(player, ignored -> new Stance());
        stance.mode = MODE_CHARGING;
        // Game time is recorded so the tick handler, releaseChargedBlast and clients receiving the
        // sync all measure the charge against the same clock.
        stance.chargeStart = player.level().getGameTime();
        stance.level = level;

        DivineEnchantFx.knockbackState(player, MODE_CHARGING, level, stance.chargeStart);

        player.serverLevel().playSound(
                null,
                player.blockPosition(),
                SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS,
                0.85F,
                0.65F
        );
    }

    /**
     * Stop using the ability. Releasing a charge fires the charged blast; any
     * other release/interrupt just lowers the stance.
     */
    public static void stopUse(ServerPlayer player) {
        // Order matters: the blast fires before clearState, because releaseChargedBlast reads
        // chargeStart from the stance that clearState removes.
        final byte mode = mode(player);
        if (mode == MODE_CHARGING) {
            releaseChargedBlast(player);
            clearState(player, false);
            return;
        }
        if (mode == MODE_FORCEFIELD) {
            // Only lowering an active forcefield plays the deactivate sound.
            clearState(player, true);
            return;
        }
        clearState(player, false);
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        Stance stance = STANCES.get(player);
        byte mode = stance == null ? MODE_OFF : stance.mode;

        // Off-stance players only have the movement penalty dropped.
        if (mode == MODE_OFF) {
            removeMovementPenalty(player);
            return;
        }

        // Dead or spectating players lose the stance; a deactivate sound is asked for only when a
        // forcefield drops.
        if (!isValidPlayer(player)) {
            clearState(player, mode == MODE_FORCEFIELD);
            return;
        }

        int level = getKnockbackAbilityLevel(player, player.getMainHandItem());
        if (level <= 0) {
            clearState(player, mode == MODE_FORCEFIELD);
            return;
        }

        // The enchantment level can change mid-use — keep the synced state in
        // step with it.
        if (level != stance.level) {
            stance.level = level;
            DivineEnchantFx.knockbackState(player, mode, level, stance.chargeStart);
        }

        if (mode == MODE_FORCEFIELD) {
            // Sneaking ends the forcefield here; a charge begins only through startCharge.
            if (player.isShiftKeyDown()) {
                clearState(player, true);
                return;
            }

            // Reapplied every tick, guarded by hasModifier, so a modifier removed elsewhere comes
            // back within one tick.
            applyMovementPenalty(player);
            applyForcefield(player, level);

            // An ambient hum every 30 ticks, keyed on the player's own tick count.
            if (player.tickCount % 30 == 0) {
                player.serverLevel().playSound(
                        null,
                        player.blockPosition(),
                        SoundEvents.BEACON_AMBIENT,
                        SoundSource.PLAYERS,
                        0.28F,
                        1.35F
                );
            }
        } else if (mode == MODE_CHARGING) {
            removeMovementPenalty(player);

            // Letting go of sneak counts as a release, the same as stopUse on a charge.
            if (!player.isShiftKeyDown()) {
                releaseChargedBlast(player);
                clearState(player, false);
                return;
            }

            if (player.tickCount % 20 == 0) {
                long chargeTicks = Math.max(0L, player.level().getGameTime() - stance.chargeStart);
                // Pitch rises by 0.004 per charged tick from 0.65 and reaches its 1.85 cap after
                // 300 ticks. For example, 100 ticks in gives 0.65 + 0.4 = 1.05.
                float pitch = (float) Math.min(1.85, 0.65 + chargeTicks * 0.004);
                player.serverLevel().playSound(
                        null,
                        player.blockPosition(),
                        SoundEvents.RESPAWN_ANCHOR_CHARGE,
                        SoundSource.PLAYERS,
                        0.75F,
                        pitch
                );
            }
        } else {
            clearState(player, false);
        }
    }

    /**
     * A fresh login starts with no stance and no leftover slowdown modifier.
     */
    private static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            STANCES.remove(player);
            removeMovementPenalty(player);
        }
    }

    private static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            STANCES.remove(player);
            removeMovementPenalty(player);
        }
    }

    /**
     * Stances do not carry across a dimension change; clearState syncs OFF if one was active.
     */
    private static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearState(player, false);
        }
    }

    /**
     * A respawned player starts with no stance, and no deactivate sound is asked for.
     */
    private static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearState(player, false);
        }
    }

    /**
     * When one player comes into another's view, the viewer receives the owner's current stance so
     * effects show without waiting for the next change. Stance-less owners send nothing.
     */
    private static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer receiver)
                || !(event.getTarget() instanceof ServerPlayer owner)) {
            return;
        }
        Stance stance = STANCES.get(owner);
        if (stance != null && stance.mode != MODE_OFF) {
            DivineEnchantFx.knockbackStateTo(receiver, owner, stance.mode, stance.level, stance.chargeStart);
        }
    }

    /**
     * Capped at MAX_FIELD_RADIUS; applyForcefield uses it for both the cube search box and the
     * sphere test.
     */
    public static double fieldRadius(int level) {
        return Math.min(
                MAX_FIELD_RADIUS,
                FIELD_RADIUS_BASE + FIELD_RADIUS_PER_LEVEL * DivineScaling.reach(level, NATURAL_MAX_LEVEL)
        );
    }

    /**
     * Capped at MAX_BLAST_RADIUS; releaseChargedBlast uses it for both the search box and the
     * falloff.
     */
    public static double blastRadius(int level) {
        return Math.min(
                MAX_BLAST_RADIUS,
                BLAST_RADIUS_BASE + BLAST_RADIUS_PER_LEVEL * DivineScaling.reach(level, NATURAL_MAX_LEVEL)
        );
    }

    /**
     * Charged-blast force: level scaling plus 0.05 per tick of charge, clamped
     * at {@link #MAX_BLAST_FORCE}.
     */
    public static double blastForce(int level, long chargeTicks) {
        // For example, with reach 3 and 40 ticks of charge: 0.75 + 1.35 + 2.0 = 4.1. At reach 3,
        // the 10.0 cap is reached after 158 ticks, since 7.9 / 0.05 = 158.
        double force = BLAST_FORCE_BASE
                + BLAST_FORCE_PER_LEVEL
                * DivineScaling.reach(level, NATURAL_MAX_LEVEL)
                + 0.05 * Math.max(0L, chargeTicks);

        return DivineScaling.clamp(force, MAX_BLAST_FORCE);
    }

    public static int getKnockbackAbilityLevel(Player player, ItemStack stack) {
        // The stack's ability toggle gates the enchantment, so an enchanted item with KNOCKBACK
        // disabled yields 0, and every caller treats 0 as having no ability.
        if (!DivineAbilities.isEnabled(stack, DivineAbility.KNOCKBACK)) {
            return 0;
        }

        return getDivineKnockbackLevel(player, stack);
    }

    public static int getDivineKnockbackLevel(Player player, ItemStack stack) {
        // An empty hand short-circuits before the registry lookup.
        if (stack.isEmpty()) {
            return 0;
        }

        Registry<Enchantment> enchantments = player.level()
                .registryAccess()
                .registryOrThrow(Registries.ENCHANTMENT);

        // getHolderOrThrow throws if the enchantment key is absent from the live registry.
        Holder.Reference<Enchantment> enchantment = enchantments.getHolderOrThrow(ModEnchantments.DIVINE_KNOCKBACK);
        return stack.getEnchantmentLevel(enchantment);
    }

    private static boolean isValidPlayer(ServerPlayer player) {
        return player.isAlive() && !player.isSpectator();
    }

    private static void applyMovementPenalty(ServerPlayer player) {
        final AttributeInstance movementSpeed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movementSpeed == null) {
            return;
        }

        // The hasModifier guard makes the tick-by-tick calls idempotent, so the modifier is added
        // only once.
        if (!movementSpeed.hasModifier(FIELD_MOVEMENT_MODIFIER_ID)) {
            movementSpeed.addTransientModifier(FIELD_MOVEMENT_MODIFIER);
        }
    }

    private static void removeMovementPenalty(ServerPlayer player) {
        final AttributeInstance movementSpeed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movementSpeed == null) {
            return;
        }

        if (movementSpeed.hasModifier(FIELD_MOVEMENT_MODIFIER_ID)) {
            movementSpeed.removeModifier(FIELD_MOVEMENT_MODIFIER_ID);
        }
    }

    private static void applyForcefield(ServerPlayer player, int enchantmentLevel) {
        final ServerLevel level = player.serverLevel();
        final double effective = DivineScaling.reach(enchantmentLevel, NATURAL_MAX_LEVEL);
        final double radius = fieldRadius(enchantmentLevel);
        final double radiusSqr = radius * radius;

        // The push is capped at 0.9 and the reflect speed at 3.5. For example, effective 3 gives a
        // push of 0.33 and a reflect speed of 0.6 + 0.45 = 1.05.
        final double pushForce = Math.min(0.9, FIELD_PUSH_BASE + FIELD_PUSH_PER_LEVEL * effective);
        final double projectileSpeed = Math.min(3.5, 0.6 + 0.15 * effective);

        // Centered on the middle of the bounding box rather than the feet, so the sphere sits
        // around the player's body.
        final Vec3 center = player.getBoundingBox().getCenter();
        final AABB searchArea = new AABB(
                center.x - radius,
                center.y - radius,
                center.z - radius,
                center.x + radius,
                center.y + radius,
                center.z + radius
        );

        // Push any Sable ships inside the field.
        SableCompat.blastShips(level, center, radius, SHIP_FIELD_IMPULSE * pushForce, player, null);

        // The query box is a cube; the distanceSqr check below trims it to a sphere.
        final List<Entity> entities = level.getEntities(
                player,
                searchArea,
                entity -> entity.isAlive() && entity != player
        );

        int ripples = 0;
        for (Entity entity : entities) {
            final Vec3 entityCenter = entity.getBoundingBox().getCenter();
            final double distanceSqr = entityCenter.distanceToSqr(center);

            if (distanceSqr > radiusSqr) {
                continue;
            }

            // Projectiles are reflected outward from the center at the field's
            // projectile speed instead of being pushed.
            if (entity instanceof Projectile projectile) {
                // The player's own projectiles pass through the field untouched.
                if (projectile.getOwner() == player) {
                    continue;
                }
                reflectProjectile(projectile, center, projectileSpeed, player);
                continue;
            }

            // Only non-projectiles go through DivineTargeting.canAffect; projectiles are reflected
            // without that check.
            if (!DivineTargeting.canAffect(player, entity)) {
                continue;
            }

            // The push is horizontal only. A null direction leaves the entity alone for this tick.
            final Vec3 outward = horizontalOutward(center, entityCenter, player);
            if (outward == null) {
                continue;
            }

            // The upward part is a small fixed 0.02. hurtMarked makes the server send the changed
            // velocity to clients.
            entity.push(outward.x * pushForce, 0.02D, outward.z * pushForce);
            entity.hurtMarked = true;

            // Bounded ring of ripples along the dome surface so large fields
            // stay cheap: at most MAX_RIPPLES_PER_TICK per tick, throttled per
            // entity by tick and id.
            if (ripples < MAX_RIPPLES_PER_TICK
                    && (entity.tickCount + entity.getId()) % 8 == 0) {
                // The ripple is placed where the ray from the center to the entity meets the field
                // surface. For example, with radius 5.3 and an entity 2 blocks east, it lands at
                // center + (5.3, 0, 0). An entity at the exact center has no direction and gets no
                // ripple.
                final Vec3 radial = entityCenter.subtract(center);
                if (radial.lengthSqr() > EPSILON) {
                    DivineEnchantFx.knockbackRipple(
                            level,
                            player,
                            center.add(radial.normalize().scale(radius)),
                            enchantmentLevel
                    );
                    ripples++;
                }
            }
        }
    }

    private static void reflectProjectile(Projectile projectile,
                                          Vec3 center,
                                          double reflectedSpeed,
                                          ServerPlayer player) {
        final Vec3 projectileCenter = projectile.getBoundingBox().getCenter();
        Vec3 outward = projectileCenter.subtract(center);

        // For a projectile at the center, the fallback is the player's horizontal look with a 0.15
        // lift.
        if (outward.lengthSqr() < EPSILON) {
            final Vec3 look = player.getLookAngle();
            outward = new Vec3(look.x, 0.15D, look.z);
        }

        outward = outward.normalize();

        final Vec3 velocity = projectile.getDeltaMovement();
        // A projectile already moving outward faster than 0.02 along this direction is skipped.
        // Once reflected, it fails this test on later ticks, so each one is turned and sounded
        // once.
        if (velocity.dot(outward) > 0.02D) {
            return;
        }

        // The velocity is replaced, not added to, so the projectile always leaves at exactly the
        // field's reflect speed.
        projectile.setDeltaMovement(outward.scale(reflectedSpeed));
        projectile.hurtMarked = true;

        player.serverLevel().playSound(
                null,
                projectile.blockPosition(),
                SoundEvents.SHIELD_BLOCK,
                SoundSource.PLAYERS,
                0.45F,
                1.35F
        );

        // Deflect effect at the projectile's position.
        DivineEnchantFx.knockbackDeflect(player.serverLevel(), player, projectileCenter);
    }

    private static void releaseChargedBlast(ServerPlayer player) {
        if (!isValidPlayer(player)) {
            return;
        }

        final int enchantmentLevel = getKnockbackAbilityLevel(player, player.getMainHandItem());
        if (enchantmentLevel <= 0) {
            return;
        }

        Stance stance = STANCES.get(player);
        // Without a stance, the charge counts as zero ticks and gives the level-only base force.
        long startTick = stance == null ? player.level().getGameTime() : stance.chargeStart;

        final long now = player.level().getGameTime();
        // A negative span, with the start after now, counts as zero.
        final long chargeTicks = Math.max(0L, now - startTick);

        final double radius = blastRadius(enchantmentLevel);
        final double force = blastForce(enchantmentLevel, chargeTicks);

        // Non-finite or non-positive values abort before any side effect, including
        // ColossusBreakFree.burst and the ship impulse.
        if (!Double.isFinite(radius)
                || !Double.isFinite(force)
                || radius <= 0.0D
                || force <= 0.0D) {
            return;
        }

        // The blast also triggers the Colossus break-free burst.
        ColossusBreakFree.burst(player);

        final ServerLevel level = player.serverLevel();
        final Vec3 center = player.getBoundingBox().getCenter();
        final double radiusSqr = radius * radius;

        // Ships in range get the blast impulse too.
        SableCompat.blastShips(level, center, radius, SHIP_BLAST_IMPULSE * force, player, null);

        final AABB searchArea = new AABB(
                center.x - radius,
                center.y - radius,
                center.z - radius,
                center.x + radius,
                center.y + radius,
                center.z + radius
        );

        final List<Entity> entities = level.getEntities(
                player,
                searchArea,
                entity -> entity.isAlive() && entity != player
        );

        for (Entity entity : entities) {
            final Vec3 entityCenter = entity.getBoundingBox().getCenter();
            final double distanceSqr = entityCenter.distanceToSqr(center);

            // Re-check with the actual 3D radius — the AABB query is only a
            // cheap pre-filter (its corners overshoot the ring).
            if (distanceSqr > radiusSqr) {
                continue;
            }

            // Projectiles skip canAffect and only the player's own are excluded; every other
            // entity must pass canAffect.
            final boolean projectile = entity instanceof Projectile;

            if (projectile) {
                if (((Projectile) entity).getOwner() == player) {
                    continue;
                }
            } else if (!DivineTargeting.canAffect(player, entity)) {
                continue;
            }

            final double distance = Math.sqrt(Math.max(EPSILON, distanceSqr));
            // For example, with radius 9 and an entity 4 blocks away: 1 - 4/9.5 ≈ 0.58. Beyond
            // 0.75 * 9.5 = 7.125 blocks, the 0.25 floor takes over.
            final double falloff = Math.max(0.25D, 1.0D - distance / (radius + FALLOFF_PADDING));

            final Vec3 outward;
            final Vec3 outwardVector = entityCenter.subtract(center);
            // An entity at the center is pushed along the player's horizontal look, or along +X if
            // the player looks straight up or down.
            if (outwardVector.lengthSqr() < 1.0E-6D) {
                final Vec3 look = player.getLookAngle();
                final Vec3 horizontalLook = new Vec3(look.x, 0.0D, look.z);
                outward = horizontalLook.lengthSqr() < EPSILON
                        ? new Vec3(1.0D, 0.0D, 0.0D)
                        : horizontalLook.normalize();
            } else {
                outward = outwardVector.normalize();
            }

            // Projectiles get their velocity set outright, while other entities get push added to
            // their current motion.
            if (projectile) {
                final double projectileSpeed = force
                        * BLAST_PROJECTILE_SPEED_MULTIPLIER
                        * falloff;
                final double vertical = (0.22 + 0.12 * force) * falloff;

                entity.setDeltaMovement(outward.scale(projectileSpeed).add(0.0, vertical, 0.0));
                entity.hurtMarked = true;
            } else {
                // For example, force 4.1 and falloff 0.58 give a horizontal knockback of about
                // 2.38 and a vertical of (0.22 + 0.492) * 0.58 ≈ 0.41.
                final double knockback = force * falloff;
                final double vertical = (0.22 + 0.12 * force) * falloff;

                entity.push(
                        outward.x * knockback,
                        vertical,
                        outward.z * knockback
                );
                entity.hurtMarked = true;
            }
        }

        // The shockwave visual.
        DivineEnchantFx.knockbackBlast(level, player, center, radius, force);

        level.playSound(
                null,
                center.x,
                center.y,
                center.z,
                SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS,
                1.8F,
                0.85F
        );

        level.playSound(
                null,
                center.x,
                center.y,
                center.z,
                SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS,
                1.25F,
                0.72F
        );
    }

    /**
     * Returns a unit XZ vector from the center toward the entity, falling back to the player's
     * horizontal look. Null only when both are vertical, such as an entity straight overhead while
     * the player looks straight up or down.
     */
    private static Vec3 horizontalOutward(Vec3 center, Vec3 entityCenter, ServerPlayer player) {
        double dx = entityCenter.x - center.x;
        double dz = entityCenter.z - center.z;
        double lenSqr = dx * dx + dz * dz;

        if (lenSqr < EPSILON) {
            Vec3 look = player.getLookAngle();
            dx = look.x;
            dz = look.z;
            lenSqr = dx * dx + dz * dz;
        }

        if (lenSqr < EPSILON) {
            return null;
        }

        final double invLen = 1.0D / Math.sqrt(lenSqr);
        return new Vec3(dx * invLen, 0.0D, dz * invLen);
    }

    private static void clearState(ServerPlayer player, boolean playDeactivateSound) {
        // Works even when no stance exists: the penalty is still removed, but no OFF sync is sent.
        Stance stance = STANCES.remove(player);
        byte previousMode = stance == null ? MODE_OFF : stance.mode;

        removeMovementPenalty(player);

        // Only notify the effect layer when a stance was actually active.
        if (previousMode != MODE_OFF) {
            DivineEnchantFx.knockbackState(player, MODE_OFF, 0, 0L);
        }

        // The deactivate sound plays only when the caller asks for it, a forcefield was the prior
        // stance, and the player is alive.
        if (playDeactivateSound
                && previousMode == MODE_FORCEFIELD
                && player.isAlive()) {
            player.serverLevel().playSound(
                    null,
                    player.blockPosition(),
                    SoundEvents.BEACON_DEACTIVATE,
                    SoundSource.PLAYERS,
                    0.7F,
                    1.2F
            );
        }
    }
}
