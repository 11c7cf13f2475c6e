package com.welnorex.divinity.client;

import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.ascension.DivineAbilities;
import com.welnorex.divinity.motion.DivineFlightCarve;
import com.welnorex.divinity.motion.DivineFlightMath;
import com.welnorex.divinity.network.DivineFlightImpactPayload;
import com.welnorex.divinity.registry.ModAttachments;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The client half of divine flight: the movement of the local player, including the blocks it carves
 * on the way, and the smoothed visual state (lean, pitch, bank) of every flier.
 */
public final class ClientDivineFlight {

    private ClientDivineFlight() {}

    private static Vec3 velocity = Vec3.ZERO;
    private static float charge;

    /**
     * The velocity set on the player at the end of the last move, and the tick it was set on. A change
     * to the player's motion between two consecutive ticks is read against these as an outside push.
     */
    private static Vec3 lastSet = Vec3.ZERO;
    private static int lastSetTick = Integer.MIN_VALUE;

    /** Smallest outside push (blocks/tick) that is added onto the flight velocity. */
    private static final double PUSH = 0.1;

    /* ------------------------------------------------------------------ predicted local flight ---- */

    static boolean active(Player player) {
        if (!AscensionState.isDeity(player)
                || !DivineAbilities.flightMode(player)
                || player.isSpectator()
                || player.isPassenger()
                || player.isDeadOrDying()) {
            return false;
        }
        // The local player's own ability flag is read directly; others rely on the synced
        // attachment, and a missing one means not flying.
        if (player == Minecraft.getInstance().player) {
            return player.getAbilities().flying;
        }
        return player.hasData(ModAttachments.DIVINE_FLYING.get())
                && player.getData(ModAttachments.DIVINE_FLYING.get());
    }

    /**
     * Moves the local player one step of divine flight. Returns false, and resets the flight state,
     * when the player is not flying this way.
     */
    static boolean travel(LocalPlayer player) {
        if (!active(player)) {
            velocity = Vec3.ZERO;
            charge = 0f;
            return false;
        }

        float forward = player.input.forwardImpulse;
        float strafe = player.input.leftImpulse;
        // Jump climbs, sneak descends.
        int vertical = (player.input.jumping ? 1 : 0) - (player.input.shiftKeyDown ? 1 : 0);

        // Reconcile BEFORE steering: whatever changed the motion since the last tick is added on.
        if (player.tickCount == lastSetTick + 1 && (long) player.tickCount - throughTick > 2) {
            // The jump/sneak term (vertical × flying speed × 3) is taken out so that holding those
            // keys is not read as an outside push.
            Vec3 delta = player.getDeltaMovement().subtract(lastSet)
                    .subtract(0, vertical * player.getAbilities().getFlyingSpeed() * 3.0f, 0);
            // Only changes between 0.1 and 20 blocks/tick (400 = 20²) are added; larger jumps are
            // ignored.
            if (delta.lengthSqr() > PUSH * PUSH && delta.lengthSqr() < 400) {
                velocity = velocity.add(delta);
                charge *= 0.7f;
            }
        }

        Vec3 look = player.getLookAngle();
        // Forward follows the look direction; strafing stays horizontal.
        double yaw = Math.toRadians(player.getYRot());
        // Unit vector perpendicular to the look yaw, applied to leftImpulse the way vanilla
        // walking does.
        Vec3 side = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        Vec3 wish = look.scale(forward).add(side.scale(strafe)).add(0, vertical, 0);

        double speed = velocity.length();
        double fov = DivineFlightCarve.speedBoost(player.getAbilities().getFlyingSpeed());
        // Slowness on the movement-speed attribute throttles cruise, down to 15%.
        double speedAttr = player.getAttributeBaseValue(Attributes.MOVEMENT_SPEED);
        // Ratio of current to base movement speed, e.g. 0.07 / 0.1 gives 0.7; clamped so speed
        // bonuses never raise cruise, and a near-zero base counts as 1.
        double budget = speedAttr <= 1.0e-6 ? 1.0 : Mth.clamp(
                player.getAttributeValue(Attributes.MOVEMENT_SPEED) / speedAttr, 0.15, 1.0);
        // No boost means no thrust.
        if (fov <= 0) {
            wish = Vec3.ZERO;
        }

        // Squared length under 0.01 means impulses below 0.1 count as no input.
        if (wish.lengthSqr() > 1.0e-2) {
            Vec3 want = wish.normalize();
            // Turn cost: aiming at rest is not punished, but aiming away from your own momentum
            // costs acceleration.
            if (speed > 0.8 && velocity.scale(1.0 / speed).dot(want) < 0.35) {
                charge *= 0.96f;
            } else {
                // Charge gains (1 + 0.35 × (boost − 1)) / 110 per tick: 110 ticks to full at boost
                // 1, about 65 at boost 3, never above 1.
                charge = Math.min(1f, charge + (float) (1.0 + 0.35 * (Math.max(1.0, fov) - 1.0)) / DivineFlightMath.RAMP_TICKS);
            }
            double cruise = DivineFlightMath.cruise(charge) * Math.max(1.0, fov) * budget;
            // Responsiveness falls with speed: quick to steer at rest, heavier at cruise.
            double steer = Mth.lerp(DivineFlightMath.fraction(speed), 0.3f, 0.07f);
            velocity = velocity.add(want.scale(cruise).subtract(velocity).scale(steer));
        } else {
            // Coasting loses 20% per tick and snaps to rest below 0.01 blocks/tick.
            velocity = velocity.scale(0.8);
            charge *= 0.8f;
            if (velocity.lengthSqr() < 1.0e-4) {
                velocity = Vec3.ZERO;
            }
        }

        double maxSpeed = DivineFlightMath.MAX_SPEED * Math.max(1.0, fov);
        double s = velocity.length();
        if (s > maxSpeed) {
            // Above the cap speed drops at most 10% per tick rather than snapping, e.g. cap 2.8
            // and speed 4 gives 3.6.
            velocity = velocity.scale(Math.max(maxSpeed, s * 0.9) / s);
        }

        double moving = velocity.length();
        Vec3 from = player.position();

        // Carving only happens at speed and when the player's carve setting allows it. outside counts
        // the ticks since the front edge last met a carvable block.
        boolean tearing = moving >= DivineFlightMath.RAM_SPEED && carves(player);
        boolean through = false;
        Map<BlockPos, BlockState> torn = null;
        if (tearing) {
            // Awakened fliers break nothing.
            boolean carving = !DivineFlightCarve.awakened(player);
            int solid = carving ? ahead(player, from, from.add(velocity)) : 0;
            if (solid > 0) {
                // Hitting solid ground after open air at speed costs a jolt.
                if (outside >= 6 && moving >= DivineFlightMath.IMPACT_SPEED) {
                    ClientDivineFlightFx.localImpact(DivineFlightMath.fraction(moving) * 0.8f);
                    velocity = velocity.scale(0.75);
                    charge *= 0.8f;
                }
                double pass = player.getScale();
                velocity = velocity.scale(DivineFlightCarve.passesThrough(pass)
                        // Giants lose at most 3%, in proportion to how much of the budget is ahead.
                        ? 1 - 0.03 * Math.min(1.0, (double) solid / DivineFlightCarve.budget(pass))
                        : Math.max(0.9, 1.0 - solid * 6.0e-4));
                outside = 0;
            } else {
                outside++;
            }
            // Tested on the velocity after the slowdowns above, which is what the move uses.
            if (carving && velocity.length() >= 0.9) {
                torn = tear(player, from, from.add(velocity));
            }
            // Giants pass through the world unless the move leaves the border or meets unbreakable
            // blocks.
            double pass = player.getScale();
            if (DivineFlightCarve.passesThrough(pass)) {
                // The box swept by the whole move must hold nothing unbreakable, and the end box
                // must stay inside the world border.
                AABB edge = player.getBoundingBox().expandTowards(velocity);
                through = player.level().getWorldBorder().isWithinBounds(
                            player.getBoundingBox().move(velocity))
                        && !DivineFlightCarve.meetsUnbreakable(player.level(), edge);
            }
        } else {
            outside++;
        }

        if (through) {
            boolean was = player.noPhysics;
            // noPhysics goes back to its prior value so the move through blocks leaves no lasting
            // change.
            player.noPhysics = true;
            player.move(MoverType.SELF, velocity);
            player.noPhysics = was;
            throughTick = player.tickCount;
        } else {
            player.move(MoverType.SELF, velocity);
        }
        if (torn != null) {
            // Settling runs after the move so it judges the torn blocks against the position
            // actually reached.
            settle(player, torn, from, player.position());
        }
        Vec3 moved = player.position().subtract(from);

        // Collisions only count for a normal move.
        boolean blocked = !through && (player.horizontalCollision || player.verticalCollision);
        // A hard stop means colliding at 1.25 or more and covering under 45% of the intended
        // distance, e.g. under 0.9 blocks at 2.0.
        if (blocked && moving >= 1.25 && moved.length() < moving * 0.45) {
            // A hard stop: report the impact to the server.
            Vec3 dir = velocity.scale(1.0 / moving);
            PacketDistributor.sendToServer(new DivineFlightImpactPayload(
                    (float) moving, (float) dir.x, (float) dir.y, (float) dir.z));
            ClientDivineFlightFx.localImpact(DivineFlightMath.fraction(moving));
            velocity = Vec3.ZERO;
            charge = 0f;
        } else if (blocked) {
            // Grazing: keep only the motion that actually happened.
            velocity = moved;
            charge *= 0.9f;
        }

        // lastSet and lastSetTick let the next tick read any change to the motion as an outside
        // push.
        player.setDeltaMovement(velocity);
        lastSet = velocity;
        lastSetTick = player.tickCount;
        // Fall distance is cleared every flight tick, so landing after flight does no fall damage.
        player.resetFallDistance();
        return true;
    }

    /** Ticks since the front edge last met a carvable block. */
    private static int outside = 100;

    /** tickCount of the last move made through blocks; reconciling is skipped shortly after it. */
    private static int throughTick = Integer.MIN_VALUE;

    private static boolean carves(Player player) {
        // Without the attachment carving is on.
        return !player.hasData(ModAttachments.DIVINE_FLIGHT_CARVES.get())
                || player.getData(ModAttachments.DIVINE_FLIGHT_CARVES.get());
    }

    /**
     * Carvable blocks overlapping the radius segment from {@code from} to {@code to}, capped at one
     * budget.
     */
    private static int ahead(LocalPlayer player, Vec3 from, Vec3 to) {
        Level level = player.level();
        // Radius and centre use a scale of at least 1; the budget uses the raw scale.
        double scale = Math.max(1.0, player.getScale());
        double radius = DivineFlightCarve.radius(AscensionState.getStage(player), scale);
        int budget = DivineFlightCarve.budget(player.getScale());
        int solid = 0;
        DivineFlightCarve.View view = new DivineFlightCarve.View(level);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (long packed : DivineFlightCarve.sweepPacked(
                DivineFlightCarve.center(from, scale), DivineFlightCarve.center(to, scale), radius)) {
            // Checked before counting, so the result never exceeds the budget.
            if (solid >= budget) {
                break;
            }
            cursor.set(packed);
            BlockState state = view.state(cursor);
            if (state != null && DivineFlightCarve.carvable(level, cursor, state)) {
                solid++;
            }
        }
        return solid;
    }

    /**
     * Clears the carvable blocks along the segment from {@code from} to {@code to}, up to one budget,
     * with break effects. Returns what was removed so {@link #settle} can put back what the move did
     * not pass through.
     */
    private static Map<BlockPos, BlockState> tear(LocalPlayer player, Vec3 from, Vec3 to) {
        Level level = player.level();
        double scale = Math.max(1.0, player.getScale());
        double radius = DivineFlightCarve.radius(AscensionState.getStage(player), scale);
        Map<BlockPos, BlockState> torn = new LinkedHashMap<>();

        boolean giant = DivineFlightCarve.passesThrough(player.getScale());
        int budget = DivineFlightCarve.budget(player.getScale());
        Vec3 a = DivineFlightCarve.center(from, scale);
        Vec3 b = DivineFlightCarve.center(to, scale);
        Vec3 heading = b.subtract(a).lengthSqr() < 1.0e-6 ? Vec3.ZERO : b.subtract(a).normalize();
        DivineFlightCarve.View view = new DivineFlightCarve.View(level);
        // Packed positions of the torn blocks, used by interior() to tell inside from boundary.
        LongOpenHashSet torn_ = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The same segment the count measured above.
        for (long packed : DivineFlightCarve.sweepPacked(a, b, radius)) {
            if (torn.size() >= budget) {
                break;
            }
            // Only blocks the carve may break.
            cursor.set(packed);
            BlockState state = view.state(cursor);
            if (state != null && DivineFlightCarve.carvable(level, cursor, state)) {
                // The cursor is reused, so a fixed copy is stored.
                torn.put(cursor.immutable(), state);
                torn_.add(packed);
            }
        }
        int n = 0;
        int bursts = 0;
        for (Map.Entry<BlockPos, BlockState> entry : torn.entrySet()) {
            BlockPos pos = entry.getKey();
            BlockState state = entry.getValue();
            // Effects on every 6th block, at most 4 bursts; giants every 200th, at most 8.
            if (n % (giant ? 200 : 6) == 0 && bursts < (giant ? 8 : 4)) {
                level.addDestroyBlockEffect(pos, state);
                bursts++;
            }
            if (giant && n % 23 == 0) {
                // Debris sprays outward from the flight line.
                Vec3 c = Vec3.atCenterOf(pos);
                // The part of the offset from the start perpendicular to the heading; a block on
                // the line sprays straight up.
                Vec3 out = c.subtract(a).subtract(heading.scale(c.subtract(a).dot(heading)));
                out = out.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : out.normalize();
                // Outward at 0.6 to 1.4, a little backward, plus 0.25 up.
                Vec3 v = out.scale(0.6 + 0.8 * Math.random()).subtract(heading.scale(0.3))
                        .add(0, 0.25, 0);
                level.addParticle(
                        new BlockParticleOption(ParticleTypes.BLOCK, state), c.x, c.y, c.z,
                        v.x, v.y, v.z);
            }
            // Blocks inside the carve skip neighbour and shape updates; boundary blocks notify
            // their neighbours.
            int flags = DivineFlightCarve.interior(view, pos, torn_) ? 26 : 11;
            // The block becomes the block form of its own fluid, so a waterlogged block leaves
            // water and a dry one leaves air.
            level.setBlock(pos, state.getFluidState().createLegacyBlock(), flags);
            n++;
        }
        return torn;
    }

    /**
     * Puts back the torn blocks that the actual move's corridor does not touch, or all of them when
     * the player barely moved.
     */
    private static void settle(LocalPlayer player, Map<BlockPos, BlockState> torn, Vec3 from, Vec3 to) {
        Level level = player.level();
        double scale = Math.max(1.0, player.getScale());
        double radius = DivineFlightCarve.radius(AscensionState.getStage(player), scale);
        // A move under 0.9 blocks puts back every torn block.
        boolean none = to.distanceTo(from) < 0.9;
        Vec3 a = DivineFlightCarve.center(from, scale);
        Vec3 ab = DivineFlightCarve.center(to, scale).subtract(a);
        double length2 = ab.lengthSqr();
        for (Map.Entry<BlockPos, BlockState> entry : torn.entrySet()) {
            BlockPos pos = entry.getKey();
            if (!none) {
                Vec3 p = Vec3.atCenterOf(pos).subtract(a);
                // t is the block's projection onto the segment, clamped to its ends; a zero-length
                // segment measures from its start.
                double t = length2 < 1.0e-9 ? 0 : Mth.clamp(p.dot(ab) / length2, 0, 1);
                // A block within the radius of the real move's segment was passed through and
                // stays removed.
                if (p.subtract(ab.scale(t)).lengthSqr() <= radius * radius) {
                    continue;
                }
            }
            // Only restore a spot that still holds what the tear left there.
            BlockState now = level.getBlockState(pos);
            // Block states are shared instances, so == matches only a spot still holding exactly
            // what the tear left; anything changed since is kept.
            if (now == entry.getValue().getFluidState().createLegacyBlock()) {
                level.setBlock(pos, entry.getValue(), 11);
            }
        }
    }

    /** The local flight speed. */
    static double localSpeed() {
        return velocity.length();
    }

    /* --------------------------------------------------------- flight visuals ------------------- */

    /** Smoothed render state for one flier. */
    static final class Visual {
        float speed;       // blocks/tick, smoothed
        float lean;        // 0 upright, 1 in cruise
        float bank;        // current roll, -1..1
        float pitch;       // current dive/climb, degrees
        Vec3 dir = new Vec3(0, 0, 1);
        // Position at the last tick, to derive the motion of other players.
        double x;
        double y;
        double z;
        float lastYaw;
        boolean fresh = true;
        long touched;
    }

    private static final Map<Integer, Visual> VISUALS = new HashMap<>();
    private static long ticks;

    static void tick(ClientLevel level) {
        ticks++;
        // With no level all state is dropped, both the visuals and the local flight.
        if (level == null) {
            VISUALS.clear();
            velocity = Vec3.ZERO;
            charge = 0f;
            return;
        }
        LocalPlayer local = Minecraft.getInstance().player;
        for (Player player : level.players()) {
            if (!active(player)) {
                Visual v = VISUALS.get(player.getId());
                if (v != null) {
                    // Ease out of the flight pose, then forget it.
                    v.speed *= 0.6f;
                    v.lean *= 0.8f;
                    v.bank *= 0.8f;
                    v.touched = ticks;
                    if (v.lean < 0.01f && v.speed < 0.01f) {
                        VISUALS.remove(player.getId());
                    }
                }
                continue;
            }
            Visual v = VISUALS.computeIfAbsent(player.getId(), id -> new Visual());

            // The local player uses its own velocity; others use the position change since last tick.
            Vec3 motion;
            if (player == local) {
                motion = velocity;
            } else {
                // On the first tick there is no earlier position, so motion counts as zero.
                motion = v.fresh ? Vec3.ZERO : new Vec3(
                        player.getX() - v.x, player.getY() - v.y, player.getZ() - v.z);
            }
            v.x = player.getX();
            v.y = player.getY();
            v.z = player.getZ();
            v.fresh = false;
            double s = motion.length();
            // Over 60 blocks in a tick is taken as a teleport, not flight.
            if (s > 60) {
                s = 0; // a teleport
            }
            v.speed += (float) (s - v.speed) * 0.5f;
            // Direction is kept while nearly still, so pitch holds its last heading.
            if (s > 0.05) {
                v.dir = motion.scale(1.0 / s);
            }
            float leanGoal = AltarPhasesSmooth.smooth(0.2f, 0.9f, v.speed);
            v.lean += (leanGoal - v.lean) * 0.2f;
            // Degrees from -dir.y: a dive is positive. The clamp keeps asin defined against
            // rounding past ±1.
            float pitchGoal = (float) Math.toDegrees(Math.asin(Mth.clamp(-v.dir.y, -1, 1)));
            v.pitch += (pitchGoal - v.pitch) * 0.25f;
            // Bank from the yaw change since the last tick.
            float turn = Mth.wrapDegrees(player.getYRot() - v.lastYaw);
            v.lastYaw = player.getYRot();
            // A 6° yaw change per tick banks fully; scaled by lean, so upright fliers don't roll.
            float bankGoal = Mth.clamp(turn / 6f, -1f, 1f) * v.lean;
            v.bank += (bankGoal - v.bank) * 0.15f;
            v.touched = ticks;
        }
        // Every 64 ticks, drop visuals not updated for 100 ticks.
        if ((ticks & 63L) == 0) {
            // Players gone from the level are never touched again and are dropped here.
            VISUALS.values().removeIf(v -> ticks - v.touched > 100);
        }
    }

    static Visual visual(Player player) {
        return VISUALS.get(player.getId());
    }

    static Map<Integer, Visual> visuals() {
        // The live map, not a copy.
        return VISUALS;
    }

    /** 0 below speed 1.7 → 1 above 2.3: how far the arm comes forward. */
    static float tuck(Player player) {
        Visual v = VISUALS.get(player.getId());
        return v == null ? 0f : AltarPhasesSmooth.smooth(1.7f, 2.3f, v.speed);
    }

    /* ---------------------------------------------------------------- the pose ------------------ */

    /**
     * Applies the flight pose to a flying player's model. While an awakening pose runs, its arms are
     * kept and only the rest of the body follows flight.
     */
    static void applyPose(HumanoidModel<?> model, Player player, float partial, float age) {
        Visual v = VISUALS.get(player.getId());
        if (v == null || !active(player)) {
            return;
        }
        if (ClientAwakeningAnimations.posing(player)) {
            // The arm rotations are saved before flightPose overwrites them and put back after.
            float rx = model.rightArm.xRot, ry = model.rightArm.yRot, rz = model.rightArm.zRot;
            float lx = model.leftArm.xRot, ly = model.leftArm.yRot, lz = model.leftArm.zRot;
            flightPose(model, v.lean, 0, age);
            model.rightArm.xRot = rx; model.rightArm.yRot = ry; model.rightArm.zRot = rz;
            model.leftArm.xRot = lx; model.leftArm.yRot = ly; model.leftArm.zRot = lz;
            return;
        }
        flightPose(model, v.lean, tuck(player), age);
    }

    /** @param tuck 0..1, how far the right arm is raised forward and the arms drawn in. */
    static void flightPose(HumanoidModel<?> model, float lean, float tuck, float age) {
        float stand = 1f - lean;
        // A slow sway while hovering.
        float breath = Mth.sin(age * 0.09f);
        float back = Mth.lerp(lean, -0.12f + 0.05f * breath, 0.05f);
        float out = Mth.lerp(lean, 0.30f, 0.14f);   // arms held out from the body
        // Math.max(stand, lean) is at least 0.5, so the arms always blend at least halfway to
        // back.
        model.rightArm.xRot = Mth.lerp(Math.max(stand, lean), model.rightArm.xRot, back);
        model.leftArm.xRot = Mth.lerp(Math.max(stand, lean), model.leftArm.xRot, back);
        model.rightArm.zRot = out;
        model.leftArm.zRot = -out;
        model.rightArm.yRot = 0;
        model.leftArm.yRot = 0;
        model.rightLeg.xRot = Mth.lerp(lean, 0.12f + 0.08f * breath, 0.04f);
        model.leftLeg.xRot = Mth.lerp(lean, 0.24f - 0.08f * breath, 0.08f);
        model.rightLeg.zRot = Mth.lerp(lean, 0.04f, 0f);
        model.leftLeg.zRot = Mth.lerp(lean, -0.04f, 0f);
        // Leaning forward, the head tilts back to keep looking ahead.
        model.head.xRot = Mth.lerp(lean, model.head.xRot, Math.max(-1.35f, model.head.xRot * 0.4f - 1.15f));
        if (tuck > 0f) {
            // At speed: right arm forward, arms drawn in.
            model.rightArm.xRot = Mth.lerp(tuck, model.rightArm.xRot, -3.0f);
            model.rightArm.zRot = Mth.lerp(tuck, model.rightArm.zRot, 0.08f);
            model.leftArm.zRot = Mth.lerp(tuck, model.leftArm.zRot, -0.06f);
        }
    }

    /**
     * Tilts the whole body into the glide about a point 0.9 blocks up: pitch forward with the lean,
     * roll with the bank.
     */
    static void applyBodyRotations(Player player, PoseStack poseStack, float partialTick) {
        Visual v = VISUALS.get(player.getId());
        if (v == null || v.lean < 0.01f) {
            return;
        }
        float[] rot = flightRotation(v.lean, v.pitch, v.bank);
        // Translating up, rotating and translating back pivots the body 0.9 blocks up; roll is
        // applied before pitch.
        poseStack.translate(0, 0.9f, 0);
        poseStack.mulPose(Axis.ZP.rotationDegrees(rot[1]));
        poseStack.mulPose(Axis.XP.rotationDegrees(rot[0]));
        poseStack.translate(0, -0.9f, 0);
    }

    /**
     * {x, z} degrees for the body tilt: x is the lean toward horizontal plus the flight pitch, scaled
     * by lean; z is the bank. Upright with no lean.
     */
    static float[] flightRotation(float lean, float pitch, float bank) {
        // Example: lean 1, pitch 0 gives -90 (horizontal); a 30° dive gives -120; full bank gives
        // -38.
        return new float[] { lean * (-90f - pitch), -bank * 38f };
    }

    /** Smoothstep between two edges. */
    static final class AltarPhasesSmooth {
        static float smooth(float edge0, float edge1, float x) {
            // Example: smooth(0.2, 0.9, 0.55) gives t = 0.5 and returns 0.5.
            float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0f, 1f);
            return t * t * (3f - 2f * t);
        }
    }
}
