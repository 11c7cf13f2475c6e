/*
 * Sends awakening visual-effect packets from the server and chooses who receives each one. Effects
 * centred on a player's body go to every player tracking that player, and to the player. Effects
 * at a point in the world go to all players within 192 blocks of that point, and impacts also
 * reach their owner when the owner is farther away in the same level. Each payload carries a kind,
 * a position, a velocity, a float magnitude, a stage id, an entity id and one extra int whose
 * meaning depends on the kind. Cooldown packets go to a single player only.
 */
package com.welnorex.divinity.amplification;

import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.network.AmplificationFxPayload;
import com.welnorex.divinity.network.AwakeningCooldownPayload;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-side helpers that resolve who receives which awakening FX packet. */
public final class AmplificationFx {
    /**
     * Radius in blocks for point-based effects; the squared value lets nearAndOwner compare it
     * with distanceToSqr without taking a square root.
     */
    private static final double FAR_RANGE = 192.0D;
    private static final double FAR_RANGE_SQR = FAR_RANGE * FAR_RANGE;

    private AmplificationFx() {
    }

    public static void awakeningStart(ServerPlayer player, int level, AscensionStage stage) {
        toTrackers(player, AmplificationFxPayload.KIND_AWAKENING_START, player.position(), Vec3.ZERO, level, stage.id(), -1);
    }

    public static void exhaustionCollapse(ServerPlayer player, int endingLevel, AscensionStage stage) {
        toTrackers(player, AmplificationFxPayload.KIND_EXHAUSTION_COLLAPSE, player.position(), Vec3.ZERO, endingLevel, stage.id(), -1);
    }

    public static void leap(ServerPlayer player, Vec3 velocity, int level, AscensionStage stage) {
        toTrackers(player, AmplificationFxPayload.KIND_LEAP, player.position(), velocity, level, stage.id(), -1);
    }

    public static void slamArm(ServerPlayer player, int level, AscensionStage stage) {
        toTrackers(player, AmplificationFxPayload.KIND_SLAM_ARM, player.position(), Vec3.ZERO, level, stage.id(), -1);
    }

    /**
     * Here the magnitude slot carries the slam radius and the extra int carries the level, the
     * reverse of the body-centred effects, which send the level as the magnitude.
     */
    public static void slamImpact(ServerPlayer player, Vec3 origin, double radius, int level, AscensionStage stage) {
        near(player.serverLevel(), origin, FAR_RANGE, AmplificationFxPayload.KIND_SLAM_IMPACT,
                origin, Vec3.ZERO, (float) radius, stage.id(), player.getId(), level);
    }

    /**
     * Charge is sent as a whole percentage, e.g. a charge of 0.756 becomes Math.round(75.6) = 76.
     */
    public static void release(ServerPlayer player, Vec3 center, double radius, float charge, AscensionStage stage) {
        near(player.serverLevel(), center, FAR_RANGE, AmplificationFxPayload.KIND_RELEASE,
                center, Vec3.ZERO, (float) radius, stage.id(), player.getId(), Math.round(charge * 100F));
    }

    public static void attractThrow(ServerLevel level, Entity target, Vec3 direction, double speed, AscensionStage stage, double body) {
        // Anchors the effect at the vertical middle of the target's bounding box, e.g. an entity
        // 1.8 high standing at y 64 gives y 64.9.
        Vec3 at = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
        near(level, at, FAR_RANGE, AmplificationFxPayload.KIND_ATTRACT_THROW,
                at, direction, (float) speed, stage.id(), target.getId(), (int) Math.round(body * 100D));
    }

    /**
     * The entity id is -1 here, and the body scale is sent as a percentage in the extra int, e.g.
     * 1.5 becomes 150.
     */
    public static void attractImpact(ServerPlayer owner, ServerLevel level, Vec3 at, Vec3 direction,
                                     float strength, AscensionStage stage, double body) {
        nearAndOwner(owner, level, at, new AmplificationFxPayload(AmplificationFxPayload.KIND_ATTRACT_IMPACT,
                at, direction, strength, stage.id(), -1, (int) Math.round(body * 100D)));
    }

    public static void barrageShot(ServerPlayer player, Vec3 start, Vec3 velocity, int maxTicks, int shotId, AscensionStage stage) {
        near(player.serverLevel(), start, FAR_RANGE, AmplificationFxPayload.KIND_BARRAGE_SHOT,
                start, velocity, maxTicks, stage.id(), player.getId(), shotId);
    }

    public static void barrageHit(ServerPlayer owner, ServerLevel level, int shotId,
                                  Vec3 at, double radius, AscensionStage stage) {
        nearAndOwner(owner, level, at, new AmplificationFxPayload(AmplificationFxPayload.KIND_BARRAGE_HIT,
                at, Vec3.ZERO, (float) radius, stage.id(), owner.getId(), shotId));
    }

    public static void orbThrow(ServerPlayer player, Vec3 start, Vec3 velocity, float size, int maxTicks, AscensionStage stage) {
        near(player.serverLevel(), start, FAR_RANGE, AmplificationFxPayload.KIND_ORB_THROW,
                start, velocity, size, stage.id(), player.getId(), maxTicks);
    }

    public static void orbExplode(ServerPlayer owner, ServerLevel level, Vec3 center, double radius,
                                  float size, AscensionStage stage) {
        nearAndOwner(owner, level, center, new AmplificationFxPayload(AmplificationFxPayload.KIND_ORB_EXPLODE,
                center, Vec3.ZERO, (float) radius, stage.id(), owner.getId(), Math.round(size * 100F)));
    }

    public static void awakeningPunch(ServerPlayer player, Vec3 at, Vec3 direction, float strength,
                                      boolean critical, AscensionStage stage, double body) {
        // Packs two values into one int: the body scale as a percentage, doubled, plus 1 when the
        // hit is critical. For example, body 1.25 with a critical hit gives 125 * 2 + 1 = 251, so
        // for a non-negative body, extra / 2 recovers 125 and extra & 1 recovers the flag.
        int extra = (int) Math.round(body * 100D) * 2 + (critical ? 1 : 0);
        nearAndOwner(player, player.serverLevel(), at, new AmplificationFxPayload(
                AmplificationFxPayload.KIND_PUNCH, at, direction, strength, stage.id(), player.getId(), extra));
    }

    public static void orbFizzle(ServerPlayer player) {
        // Magnitude and stage id are sent as 0, since this effect takes no level or stage.
        toTrackers(player, AmplificationFxPayload.KIND_ORB_FIZZLE, player.position(), Vec3.ZERO, 0F, 0F, -1);
    }

    public static void cooldown(ServerPlayer player, AwakeningAbility ability, int ticks) {
        PacketDistributor.sendToPlayer(player, new AwakeningCooldownPayload(ability.id(), ticks));
    }

    public static void resetCooldowns(ServerPlayer player) {
        // Sends ability id -1 with zero ticks instead of a real ability id, which sets this packet
        // apart from the per-ability cooldown packet above.
        PacketDistributor.sendToPlayer(player, new AwakeningCooldownPayload(-1, 0));
    }

    private static void toTrackers(Entity entity, int kind, Vec3 position, Vec3 velocity,
                                   float magnitude, float stageId, int extra) {
        // The entity id in the payload is always the id of the source entity itself.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, new AmplificationFxPayload(
                kind, position, velocity, magnitude, stageId, entity.getId(), extra));
    }

    private static void nearAndOwner(ServerPlayer owner, ServerLevel level, Vec3 at,
                                     AmplificationFxPayload payload) {
        // A null excluded player means nobody inside the radius is skipped. The owner check below
        // adds only an owner in the same level who is more than 192 blocks away; an owner inside
        // the radius already got the packet, and an owner in another level gets nothing.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, FAR_RANGE, payload);
        if (owner.level() == level && owner.distanceToSqr(at) > FAR_RANGE_SQR) {
            PacketDistributor.sendToPlayer(owner, payload);
        }
    }

    /**
     * The range is a parameter, but every caller in this class passes FAR_RANGE.
     */
    private static void near(ServerLevel level, Vec3 at, double range, int kind,
                             Vec3 position, Vec3 velocity, float magnitude, float stageId, int entityId, int extra) {
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, range,
                new AmplificationFxPayload(kind, position, velocity, magnitude, stageId, entityId, extra));
    }
}
