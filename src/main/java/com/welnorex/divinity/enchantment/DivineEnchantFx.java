package com.welnorex.divinity.enchantment;

import com.welnorex.divinity.network.DivineEnchantFxPayload;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side sender for {@link DivineEnchantFxPayload} effects. Each effect is
 * sent only to the players near its anchor or tracking its entity.
 */
public final class DivineEnchantFx {
    /** Send radius for effects that are local to their anchor. */
    private static final double NEAR_RANGE = 64.0D;
    /** Send radius for effects that are seen from further away. */
    private static final double FAR_RANGE = 128.0D;

    private DivineEnchantFx() {}

    private static void send(ServerLevel level, Vec3 near, double range, int type, Vec3 pos,
                             Vec3 dir, float p1, float p2, int sourceId, int data) {
        // A null excluded player means every player in range gets the packet, including the one
        // who caused the effect.
        PacketDistributor.sendToPlayersNear(level, null, near.x, near.y, near.z, range,
                new DivineEnchantFxPayload(type, pos, dir, p1, p2, sourceId, data));
    }

    // DivineKnockbackEvents -------------------------------------------------

    /**
     * The player's knockback mode and level, sent to the player and everyone
     * tracking them. {@code chargeStart} rides in the payload's {@code dir.x}.
     */
    public static void knockbackState(ServerPlayer player, int mode, int step, long chargeStart) {
        // chargeStart travels as a double. Longs are exact in it only up to 2^53, which leaves
        // room for game time. Type 0 marks this as a state message, not an effect.
        DivineEnchantFxPayload state = new DivineEnchantFxPayload(
                DivineEnchantFxPayload.KIND_KNOCKBACK_STATE, player.position(),
                new Vec3(chargeStart, 0.0D, 0.0D), mode, step, player.getId(), -1);
        // Sent to the charger too, so their own client knows its state.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, state);
    }

    /** The same state as {@link #knockbackState}, sent to {@code receiver} only. */
    public static void knockbackStateTo(ServerPlayer receiver, ServerPlayer charger, int mode,
                                        int step, long chargeStart) {
        DivineEnchantFxPayload state = new DivineEnchantFxPayload(
                DivineEnchantFxPayload.KIND_KNOCKBACK_STATE, charger.position(),
                new Vec3(chargeStart, 0.0D, 0.0D), mode, step, charger.getId(), -1);
        PacketDistributor.sendToPlayer(receiver, state);
    }

    /** A shockwave ripple at {@code at}; {@code step} is the enchantment level. */
    public static void knockbackRipple(ServerLevel level, Entity player, Vec3 at, int step) {
        // The level travels as the float p1.
        send(level, at, NEAR_RANGE, DivineEnchantFxPayload.KIND_KNOCKBACK_RIPPLE, at, Vec3.ZERO,
                step, 0f, player.getId(), -1);
    }

    /** A deflection effect at {@code at}. */
    public static void knockbackDeflect(ServerLevel level, Entity player, Vec3 at) {
        send(level, at, NEAR_RANGE, DivineEnchantFxPayload.KIND_KNOCKBACK_DEFLECT, at, Vec3.ZERO,
                0f, 0f, player.getId(), -1);
    }

    /**
     * A field burst at {@code center}; {@code radius} and {@code force} scale
     * the effect.
     */
    public static void knockbackBlast(ServerLevel level, Entity player, Vec3 center,
                                      double radius, double force) {
        send(level, center, FAR_RANGE, DivineEnchantFxPayload.KIND_KNOCKBACK_BLAST, center, Vec3.ZERO,
                (float) radius, (float) force, player.getId(), -1);
    }

    // DivineSweepingEdgeEvents ----------------------------------------------

    /**
     * A slash cone sweeping from {@code origin} along {@code dir}. The data slot
     * packs the low 16 bits of {@code seed}, the level (1..255) in bits 16-23 and
     * the {@code charged} flag in bit 24.
     */
    public static void sweep(ServerLevel level, Entity player, Vec3 origin, Vec3 dir,
                             double range, double force, int seed, int level_, boolean charged) {
        // Example: seed 0x12345, level_ 300, charged. This gives 0x2345 | (255 << 16) | (1 << 24)
        // = 0x1FF2345. A level of 0 or below is sent as 1, and bits 25 and up are always zero.
        int data = (seed & 0xFFFF)
                | (Math.min(255, Math.max(1, level_)) << 16)
                | (charged ? (1 << 24) : 0);
        // The sweep range is added to the send radius so that players near the far end of the cone
        // also receive it.
        send(level, origin, NEAR_RANGE + range, DivineEnchantFxPayload.KIND_SWEEP, origin, dir,
                (float) range, (float) force, player.getId(), data);
    }

    /** A slash accent at a swept target. */
    public static void sweepHit(ServerLevel level, Vec3 at, Vec3 dir, int slashLevel) {
        // A sourceId of -1 means no source entity is sent.
        send(level, at, NEAR_RANGE, DivineEnchantFxPayload.KIND_SWEEP_HIT, at, dir,
                slashLevel, 0f, -1, -1);
    }

    /** A directed flame wave from {@code origin} along {@code dir}. */
    public static void heatWave(ServerLevel level, Entity player, Vec3 origin, Vec3 dir,
                                double range, double spread) {
        // As for the sweep, the send radius grows with the wave's range.
        send(level, origin, NEAR_RANGE + range, DivineEnchantFxPayload.KIND_HEAT_WAVE, origin, dir,
                (float) range, (float) spread, player.getId(), -1);
    }

    /**
     * A fire burst at center, with its radius in p1.
     */
    public static void fireBurst(ServerLevel level, Vec3 center, double radius) {
        send(level, center, NEAR_RANGE, DivineEnchantFxPayload.KIND_FIRE_BURST, center, Vec3.ZERO,
                (float) radius, 0f, -1, -1);
    }

    /**
     * The shattered count travels as the float p1.
     */
    public static void pierce(ServerLevel level, Vec3 at, Vec3 direction, int shattered) {
        send(level, at, NEAR_RANGE, DivineEnchantFxPayload.KIND_PIERCE, at, direction,
                shattered, 0f, -1, -1);
    }

    /** Smite's hit accent at a struck undead, sized by its {@code height}. */
    public static void smite(ServerLevel level, Vec3 feet, double height, int enchantmentLevel) {
        // The enchantment level travels as the float p2.
        send(level, feet, FAR_RANGE, DivineEnchantFxPayload.KIND_SMITE, feet, Vec3.ZERO,
                (float) height, enchantmentLevel, -1, -1);
    }

    /**
     * Bane of Arthropods' hit accent at the struck arthropod, sized to its
     * {@code hitWidth}.
     */
    public static void bane(ServerLevel level, Vec3 center, double hitWidth) {
        send(level, center, NEAR_RANGE, DivineEnchantFxPayload.KIND_BANE, center, Vec3.ZERO,
                (float) hitWidth, 0f, -1, -1);
    }

    // Channeling --------------------------------------------------------------

    /**
     * A lightning bolt from {@code origin} to {@code target}, sent around its
     * midpoint. The data slot packs the low 15 bits of {@code seed} and the
     * {@code charged} flag in bit 16.
     */
    public static void channelingBolt(ServerLevel level, Entity lightning, Vec3 origin, Vec3 target,
                                      int charge, double boltPathScale, int seed, boolean charged) {
        // Players within FAR_RANGE of either end are within FAR_RANGE plus half the bolt's length
        // of its midpoint. A 40-block bolt is sent within 148 blocks of its centre.
        Vec3 anchor = origin.add(target).scale(0.5D);
        // The dir slot carries the bolt's end point here, not a direction. The seed keeps 15 bits,
        // so bit 15 is always zero and the flag sits in bit 16.
        send(level, anchor, FAR_RANGE + origin.distanceTo(target) * 0.5D, DivineEnchantFxPayload.KIND_CHANNELING_BOLT, origin, target,
                charge, (float) boltPathScale, lightning.getId(), (seed & 0x7FFF) | (charged ? 1 << 16 : 0));
    }

    /** A lightning arc from {@code anchor} to {@code at}. */
    public static void channelingArc(ServerLevel level, Vec3 anchor, Vec3 at, int power) {
        // Here pos is the arc's end and the dir slot carries the anchor's position; the send
        // radius is centred on the end.
        send(level, at, FAR_RANGE, DivineEnchantFxPayload.KIND_CHANNELING_ARC, at, anchor,
                power, 0f, -1, -1);
    }

    /** The shock effect on a struck {@code victim}, sized by its height. */
    public static void channelingShock(ServerLevel level, Entity victim, int power) {
        // The victim's bounding-box height rides in p2.
        send(level, victim.position(), NEAR_RANGE, DivineEnchantFxPayload.KIND_CHANNELING_SHOCK, victim.position(),
                Vec3.ZERO, power, victim.getBbHeight(), victim.getId(), -1);
    }

    /** A flame wave spreading from {@code origin}. */
    public static void flameWave(ServerLevel level, Vec3 origin, double cone, int step) {
        // The cone size doubles as extra send radius.
        send(level, origin, NEAR_RANGE + cone, DivineEnchantFxPayload.KIND_FLAME_WAVE, origin, Vec3.ZERO,
                (float) cone, step, -1, -1);
    }

    // Punch -------------------------------------------------------------------

    /** A shockwave spreading from {@code origin}. */
    public static void punchWave(ServerLevel level, Vec3 origin, double force, int itemLevel) {
        // The force value is also added to the send radius.
        send(level, origin, NEAR_RANGE + force, DivineEnchantFxPayload.KIND_PUNCH_WAVE, origin, Vec3.ZERO,
                (float) force, itemLevel, -1, -1);
    }

    // Divine arrow (bow) -----------------------------------------------------

    public static void arrowTrail(Entity arrow, Entity shooter, int level, int data) {
        // Only trackers of the arrow receive this. data travels as the float p2, which holds
        // integers exactly only up to 2^24 in magnitude. A null shooter is sent as -1.
        PacketDistributor.sendToPlayersTrackingEntity(arrow,
                new DivineEnchantFxPayload(DivineEnchantFxPayload.KIND_ARROW_TRAIL, arrow.position(),
                        arrow.getDeltaMovement(), level, data, arrow.getId(), shooter == null ? -1 : shooter.getId()));
    }

    /** A protection enchantment negated a hit coming from {@code direction}. */
    public static void protectNegate(ServerLevel level, Entity entity, Vec3 direction) {
        send(level, entity.position(), NEAR_RANGE, DivineEnchantFxPayload.KIND_PROTECT_NEGATE, entity.position(),
                direction, 0f, 0f, entity.getId(), -1);
    }

    /**
     * The healed amount travels as p1.
     */
    public static void fireAbsorb(ServerLevel level, Entity entity, float healed) {
        send(level, entity.position(), NEAR_RANGE, DivineEnchantFxPayload.KIND_FIRE_ABSORB, entity.position(), Vec3.ZERO,
                healed, 0f, entity.getId(), -1);
    }

    /** A landing effect at the entity's feet; {@code p1} is the fall distance. */
    public static void divineLanding(ServerLevel level, Entity entity, double fallDistance) {
        send(level, entity.position(), NEAR_RANGE, DivineEnchantFxPayload.KIND_DIVINE_LANDING, entity.position(),
                Vec3.ZERO, (float) fallDistance, 0f, entity.getId(), -1);
    }

    /** Looting kill burst, or Fortune block-break sparkle when {@code fromBlock}. */
    public static void lootBurst(ServerLevel level, Vec3 at, int level_, boolean fromBlock) {
        // fromBlock travels as 1f or 0f in p2.
        send(level, at, NEAR_RANGE, DivineEnchantFxPayload.KIND_LOOT_BURST, at, Vec3.ZERO,
                level_, fromBlock ? 1f : 0f, -1, -1);
    }
}
