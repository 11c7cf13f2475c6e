package com.welnorex.divinity.block.entity;

import com.welnorex.divinity.block.DivineReactorBlock;
import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.compat.sable.SableReactors;
import com.welnorex.divinity.registry.ModBlockEntities;
import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * The Divine Reactor: blows entities along its jet, plays its sounds, and on
 * the client tracks the bulb's glow.
 */
public class DivineReactorBlockEntity
        extends BlockEntity {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** The reactors currently loaded on the client. */
    public static final Set<DivineReactorBlockEntity> CLIENT_LOADED =
            Collections.newSetFromMap(new WeakHashMap<>());

    /** Thrust at full power. */
    public static final double MAX_THRUST = 36000.0;

    /** The power seen on the previous server tick, or -1 before the first. */
    private int lastPower = -1;

    private int hum;

    public float spin;

    public float spinTime = Float.NaN;

    /** The bulb: {@link #glow} follows power on the client, smoothed so a power
     *  change fades in and out rather than blinking. */
    public float glow, prevGlow;

    /** How far the jet reaches, how wide it is and how fast it blows. */
    public static final double WIND_LENGTH = 10.0,
            WIND_RADIUS = 1.0, WIND_SPEED = 1.6;

    /** How much of the difference to the jet's speed is taken per tick, the
     *  most that difference may count for, and the share of speed a crouching
     *  entity feels. */
    private static final double WIND_GRIP = 0.125, WIND_MOST = 5.0, WIND_CROUCHED = 0.125;

    /**
     * Whether Sable is loaded, decided on the first create call. It is set to false after a link
     * failure so later reactors skip the attempt.
     */
    private static Boolean sable;

    public DivineReactorBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType<?>) ModBlockEntities.DIVINE_REACTOR.get(), pos, state);
    }

    /**
     * Builds the Sable-aware reactor when Sable is loaded, and the ordinary one
     * otherwise or when Sable's API cannot be linked.
     */
    public static DivineReactorBlockEntity create(BlockPos pos, BlockState state) {
        if (sable == null) {
            sable = ModList.get() != null
                    && ModList.get().isLoaded("sable");
        }
        if (sable) {
            try {
                return SableReactors.create(pos, state);
            } catch (LinkageError e) {
                // After one failure, every later reactor is built plain, and the warning is logged
                // only once.
                sable = false;
                LOGGER.warn("Divinity: Sable's ships could not be given the Divine Reactor's thrust"
                        + " (its API changed?)", e);
            }
        }
        return new DivineReactorBlockEntity(pos, state);
    }

    /** The current power, 0..15. */
    public int power() {
        return getBlockState().getValue(DivineReactorBlock.POWER);
    }

    /** The face the jet leaves through. */
    public Direction nozzle() {
        return getBlockState().getValue(DivineReactorBlock.FACING);
    }

    /** The thrust at this power. */
    public double thrust() {
        // Power 15 gives 36000, and power 5 gives 12000.
        return MAX_THRUST * power() / 15.0;
    }

    /**
     * Runs once per server tick. Power is read from the block state handed in, not from power(),
     * though both give the same value.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, DivineReactorBlockEntity e) {
        int power = state.getValue(DivineReactorBlock.POWER);
        if (power > 0) {
            // The server pushes what it simulates here. The client runs the same push for its own
            // entity in clientTick.
            e.wind(level, power / 15.0F);
        }
        // Sounds for switching on and off.
        if (e.lastPower >= 0 && power != e.lastPower) {
            if (e.lastPower == 0) {
                e.sound((ServerLevel) level, SoundEvents.BEACON_ACTIVATE, 1.0F, 1.3F);
                e.sound((ServerLevel) level, SoundEvents.FIRECHARGE_USE, 0.8F, 0.6F);
            } else if (power == 0) {
                e.sound((ServerLevel) level, SoundEvents.BEACON_DEACTIVATE, 1.0F, 1.3F);
            }
        }
        e.lastPower = power;
        // A hum every 40 ticks while running, louder and higher with power.
        if (power > 0 && ++e.hum >= 40) {
            e.hum = 0;
            float k = power / 15.0F;
            e.sound((ServerLevel) level, SoundEvents.BEACON_AMBIENT, 0.6F + 0.6F * k, 1.1F + 0.6F * k);
        }
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, DivineReactorBlockEntity e) {
        float k = state.getValue(DivineReactorBlock.POWER) / 15.0F;
        e.prevGlow = e.glow;
        // Closes 18% of the gap each tick. Going from off to full, glow is 0.18 after one tick and
        // about 0.86 after ten.
        e.glow += (k - e.glow) * 0.18F;
        if (k > 0.0F) e.wind(level, k);
    }

    /** Where the jet leaves the nozzle, in the world, and the direction it
     *  blows; both ends are turned into world space through Sable. */
    public Vec3[] jet() {
        Direction face = nozzle();
        Vec3 anchor = Vec3.atCenterOf(worldPosition);
        Vec3 n = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
        Vec3 exit = anchor.add(n.scale(0.5));
        Vec3 at = SableCompat.toWorld(level, anchor, exit);
        Vec3 out = SableCompat.toWorld(level, anchor, exit.add(n))
                .subtract(at);
        // If Sable's transform collapses the one-block step, the jet falls back to the block's own
        // facing, so the direction is always a unit vector.
        return new Vec3[]{at, out.lengthSqr() < 1.0E-8 ? n : out.normalize()};
    }

    /** Pushes what stands in the jet along it. */
    private void wind(Level level, float k) {
        Vec3[] jet = jet();
        Vec3 dir = jet[1];
        // The jet starts 0.1 past the nozzle face.
        Vec3 from = jet[0].add(dir.scale(0.1));
        // Full power reaches 10 blocks; power 1 reaches about 3.9.
        double length = WIND_LENGTH * (0.35 + 0.65 * k);
        Vec3 to = from.add(dir.scale(length));
        boolean client = level.isClientSide();
        // The box is widened by 2 so that entities partly inside the jet are found. The checks
        // below trim this to a cylinder.
        for (Entity entity : level.getEntities((Entity) null,
                new AABB(from, to).inflate(2.0),
                DivineReactorBlockEntity::blown)) {
            // Only push where the entity's movement is simulated: the locally
            // controlled entity on the client, anything not player-controlled
            // on the server.
            boolean ours = client ? entity.isControlledByLocalInstance()
                    : !(entity instanceof Player) && !(entity.getControllingPassenger() instanceof Player);
            Vec3 c = entity.getBoundingBox().getCenter();
            double along = c.subtract(from).dot(dir);
            // Centres up to 0.4 behind the start still count, so an entity pressed against the
            // nozzle is caught.
            if (along < -0.4 || along > length) continue;
            double across = c.subtract(from.add(dir.scale(along))).length();
            // Widened by half the entity's width, so wide entities are caught as soon as their
            // side enters the jet.
            double reach = WIND_RADIUS + entity.getBbWidth() * 0.5;
            if (across > reach) continue;
            // The jet does not blow through walls.
            if (along > 0.3 && SableCompat.clip(level,
                    new ClipContext(from, c,
                            ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE,
                            CollisionContext.empty())).getType()
                    != HitResult.Type.MISS) continue;
            // Anything in the jet is spared fall damage.
            entity.fallDistance = 0.0F;
            // Fall distance is cleared on both sides for every entity in the jet. Only the
            // velocity change is limited to the simulating side.
            if (!ours) continue;
            // A knockback resistance of 1 halves the push, and 0.5 cuts it to 0.75.
            double resist = entity instanceof LivingEntity living
                    ? Math.max(0.0, 1.0 - living.getAttributeValue(
                            Attributes.KNOCKBACK_RESISTANCE) * 0.5)
                    : 1.0;
            // Strongest at the mouth and on the axis, fading along and across it.
            double s = Math.pow(1.0 - Math.max(0.0, along) / length, 0.6)
                    * (1.0 - 0.5 * (across / reach) * (across / reach));
            // At full power, at the mouth and on the axis, the target speed is 1.6; crouching cuts
            // it to 0.2. Halfway along, s is about 0.66, and at the edge of reach it is halved.
            double speed = WIND_SPEED * k * s * resist * (entity.isShiftKeyDown() ? WIND_CROUCHED : 1.0);
            Vec3 v = entity.getDeltaMovement();
            // Each tick adds an eighth of the gap to the jet's velocity, with the gap capped at 5
            // per axis, so an axis changes by at most 0.625 per tick. Entities settle at the jet's
            // speed instead of speeding up forever.
            entity.setDeltaMovement(v.add(
                    Mth.clamp(dir.x * speed - v.x, -WIND_MOST, WIND_MOST) * WIND_GRIP,
                    Mth.clamp(dir.y * speed - v.y, -WIND_MOST, WIND_MOST) * WIND_GRIP,
                    Mth.clamp(dir.z * speed - v.z, -WIND_MOST, WIND_MOST) * WIND_GRIP));
            // Marks the velocity for sending to clients. The client already moves its own entity.
            if (!client) entity.hasImpulse = true;
        }
    }

    /** Which entities the jet can push; flying creative players are left alone. */
    private static boolean blown(Entity entity) {
        if (!entity.isAlive() || entity.isSpectator()) return false;
        if (entity instanceof Player p
                && p.isCreative() && p.getAbilities().flying) return false;
        return entity instanceof LivingEntity
                || entity instanceof ItemEntity
                || entity instanceof ExperienceOrb
                || entity instanceof Projectile
                || entity instanceof FallingBlockEntity
                || entity instanceof PrimedTnt
                || entity instanceof VehicleEntity;
    }

    private void sound(ServerLevel level, SoundEvent sound, float volume, float pitch) {
        Vec3 at = SableCompat.toWorld(level, Vec3.atCenterOf(worldPosition));
        // Pitch is kept within 0.5 to 2.0. The loudest hum, at pitch 1.7, stays inside that range.
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.BLOCKS, volume, Mth.clamp(pitch, 0.5F, 2.0F));
    }

    // Keeps CLIENT_LOADED in step with the reactors loaded on the client.
    @Override
    public void onLoad() {
        super.onLoad();
        // Only client-side reactors are added. The set holds them weakly, so ones never removed
        // still drop out.
        if (level != null && level.isClientSide()) CLIENT_LOADED.add(this);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Called on both sides; only client-side reactors are in the set, so only the client removes.
        if (level != null && level.isClientSide()) CLIENT_LOADED.remove(this);
    }
}
