package com.welnorex.divinity.block.entity;

import com.welnorex.divinity.annihilator.AnnihilatorFiring;
import com.welnorex.divinity.annihilator.AnnihilatorMode;
import com.welnorex.divinity.annihilator.AnnihilatorStats;
import com.welnorex.divinity.annihilator.CannonAim;
import com.welnorex.divinity.annihilator.CannonControls;
import com.welnorex.divinity.block.AnnihilatorCannonBlock;
import com.welnorex.divinity.compat.create.CreateLinks;
import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.registry.ModBlockEntities;
import com.welnorex.divinity.registry.ModDataComponents;
import com.welnorex.divinity.registry.ModSounds;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The mounted Annihilator cannon.
 *
 * <p>Yaw and pitch slew toward a target aim every tick. The target is driven by redstone on the
 * block's sides and by Create redstone links, configured as frequency pairs per
 * {@link CannonControls} channel (turn left/right, raise/lower, fire, mode). Shots are fired
 * along a ray transformed through {@link SableCompat} into world space.
 */
public class AnnihilatorCannonBlockEntity extends BlockEntity
{
    /** Cannons currently loaded on the client. */
    public static final Set<AnnihilatorCannonBlockEntity> CLIENT_LOADED =
            Collections.newSetFromMap(new WeakHashMap<>());

    /** Value of {@link #elapsed} while the cannon is unpowered. */
    private static final int IDLE = Integer.MIN_VALUE;

    private int form = 1;
    private AnnihilatorMode mode = AnnihilatorMode.LASER;

    /** Current and previous yaw/pitch in degrees, relative to the mount face. */
    private float yaw;
    private float pitch;
    private float targetYaw;
    private float targetPitch;
    private float prevYaw;
    private float prevPitch;

    @Nullable private UUID owner;
    private boolean read;
    /**
     * Create link frequency items, two per channel (first, second), each stored as a
     * single-item copy.
     */
    private final ItemStack[] frequencies = new ItemStack[CannonControls.CHANNELS * 2];

    /** Last signal strength received per channel from its Create link. */
    private final int[] received = new int[CannonControls.CHANNELS];
    /** Opaque Create link handles, one per channel. Never saved. */
    private final Object[] links = new Object[CannonControls.CHANNELS];

    /**
     * True while a wire on the front side has raised the barrel; once that wire goes off, the
     * barrel levels back down to horizontal.
     */
    private boolean wireLifted;
    /** Previous Mode signal, for rising-edge pickup. */
    private int lastModeSignal;

    /** Ticks since the cannon was powered; {@link #IDLE} while unpowered, negative while cooling down. */
    private int elapsed = IDLE;

    /** The aim target changed and still needs to be synced. */
    private boolean aimDirty;
    /** Ticks left before a pending aim change is synced. */
    private int syncCooldown;

    /** Client side: game time of the most recent shot. */
    public long lastShot = Long.MIN_VALUE;

    /** Barrel spin state used by the renderer. */
    public final float[] spin = new float[3];
    /** The game time {@link #spin} was sampled at; NaN until set. */
    public float spinTime = Float.NaN;

    public AnnihilatorCannonBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ANNIHILATOR_CANNON.get(), pos, state);
        // Slots hold EMPTY rather than null, so the item comparisons and save loop never see null.
        java.util.Arrays.fill(frequencies, ItemStack.EMPTY);
    }

    public int form() {
        return form;
    }

    public AnnihilatorMode mode() {
        return mode;
    }

    public Direction face() {
        return getBlockState().getValue(AnnihilatorCannonBlock.FACING);
    }

    public Direction front() {
        return getBlockState().getValue(AnnihilatorCannonBlock.FRONT);
    }

    /** The cell the head occupies - just ahead of the mount, along its face. */
    public BlockPos head() {
        return worldPosition.relative(face());
    }

    /** The frequency stack in the given slot; the stored instance, not a copy. */
    public ItemStack frequency(CannonControls.Slot slot) {
        return frequencies[slot.id()];
    }

    public float yaw(float partialTick) {
        // The difference is wrapped so the barrel turns the short way across ±180. Pitch is
        // clamped to -25..80 and never wraps, so a plain lerp is enough there.
        return prevYaw + Mth.wrapDegrees(yaw - prevYaw) * partialTick;
    }

    public float pitch(float partialTick) {
        return Mth.lerp(partialTick, prevPitch, pitch);
    }

    /** Ticks of the current burst; negative while cooling down. */
    public int elapsed() {
        return elapsed;
    }

    public boolean powered() {
        return elapsed != IDLE;
    }

    public void setOwner(@Nullable UUID owner) {
        this.owner = owner;
        setChanged();
    }

    /** Charge of the current burst in 0..1; 0 while idle or cooling down. */
    public float charge() {
        // IDLE is below zero too, but it is named so the idle case stays explicit.
        if (elapsed == IDLE || elapsed < 0) return 0.0F;
        return switch (mode) {
            case LASER -> Mth.clamp(elapsed / (float) AnnihilatorStats.laserCharge(form), 0.0F, 1.0F);
            case BLASTER -> Mth.clamp(elapsed / 3.0F, 0.0F, 1.0F);
            case CHARGED -> Mth.clamp(elapsed / (float) AnnihilatorStats.chargedCharge(form), 0.0F, 1.0F);
        };
    }

    /** Ticks since the laser beam started, or -1 while it is not firing. */
    public int laserFiring() {
        if (mode != AnnihilatorMode.LASER || elapsed == IDLE) return -1;
        final int beam = elapsed - AnnihilatorStats.laserCharge(form);
        return beam >= 0 ? beam : -1;
    }

    /**
     * {@code true} on the tick a shot leaves the cannon - a blaster bolt, or the full-charge shot
     * of {@link AnnihilatorMode#CHARGED}. Computed the same way on client and server.
     */
    private boolean shotNow() {
        if (elapsed == IDLE || elapsed < 0) return false;
        return switch (mode) {
            case LASER -> false;
            case BLASTER -> AnnihilatorStats.blasterFires(elapsed, form, 0);
            case CHARGED -> elapsed == AnnihilatorStats.chargedCharge(form);
        };
    }

    /** The shot ray: world-space muzzle and unit direction. */
    public record Aim(Vec3 muzzle, Vec3 dir) {}

    private Vec3 corner() {
        return Vec3.atLowerCornerOf(head());
    }

    public Aim aim() {
        return aim(yaw, pitch, false, 1.0F);
    }

    /** The aim as drawn: interpolated slew and the drawn sub-level pose. */
    public Aim drawnAim(float partialTick) {
        return aim(yaw(partialTick), pitch(partialTick), true, partialTick);
    }

    /** Shared derivation of the shot ray, from whichever angles the caller trusts. */
    private Aim aim(float yaw, float pitch, boolean drawn, float partialTick) {
        final Direction face = face();
        final Vec3 anchor = Vec3.atCenterOf(head());
        // Muzzle and a point one unit ahead are built in the head cell's local frame, then both
        // are mapped to world space; their difference gives the world direction.
        final Vec3 muzzle = corner().add(CannonAim.toBlock(face, CannonAim.localMuzzle(form, yaw, pitch)));
        final Vec3 ahead = muzzle.add(CannonAim.dirToBlock(face, CannonAim.localDir(yaw, pitch)));
        final Vec3 m = drawn ? SableCompat.toWorldDrawn(level, anchor, muzzle, partialTick)
                : SableCompat.toWorld(level, anchor, muzzle);
        final Vec3 a = drawn ? SableCompat.toWorldDrawn(level, anchor, ahead, partialTick)
                : SableCompat.toWorld(level, anchor, ahead);
        final Vec3 dir = a.subtract(m);
        // If the two transformed points coincide, the direction falls back to -Z so the result is
        // still a unit vector.
        return new Aim(m, dir.lengthSqr() < 1.0e-8 ? new Vec3(0.0, 0.0, -1.0) : dir.normalize());
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, AnnihilatorCannonBlockEntity cannon) {
        final ServerLevel server = (ServerLevel) level;
        cannon.tickControls(server, pos, state);
        cannon.slew();
        // This reads POWERED from the state passed in, not the one tickControls may just have set.
        // A change of the fire signal therefore starts or stops the burst on the next tick.
        cannon.tickFiring(state.getValue(AnnihilatorCannonBlock.POWERED));
        cannon.fire(server);
        // Aim syncs are throttled: syncNow() sets the cooldown to 2, and it only counts down while
        // an aim change is pending. Steady turning therefore sends at most one update every two
        // ticks, e.g. a sync at tick t, a change at t+1 (cooldown 1), and the next sync at t+2.
        if (cannon.aimDirty && --cannon.syncCooldown <= 0) cannon.syncNow();
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, AnnihilatorCannonBlockEntity cannon) {
        // The client repeats slew and the firing clock from the synced targets, mode and POWERED
        // state. That keeps elapsed and shotNow() in step with the server without sending them
        // every tick.
        cannon.slew();
        cannon.tickFiring(state.getValue(AnnihilatorCannonBlock.POWERED));
        // Record the time of each shot for the renderer.
        if (cannon.shotNow()) cannon.lastShot = level.getGameTime();
    }

    /** Turns the barrel toward the target aim by a limited step per tick. */
    private void slew() {
        prevYaw = yaw;
        prevPitch = pitch;

        yaw = CannonAim.approachYaw(yaw, targetYaw, CannonAim.YAW_SPEED);
        pitch = CannonAim.approach(pitch, targetPitch, CannonAim.PITCH_SPEED);
    }

    private void tickFiring(boolean powered) {
        if (!powered) {
            elapsed = IDLE;
            return;
        }

        // The first powered tick is 0. A cooldown counts up from -30 to 0 and then charges again.
        // Losing power resets to IDLE, which also drops any cooldown.
        elapsed = elapsed == IDLE ? 0 : elapsed + 1;
        // CHARGED fires on the tick elapsed equals the charge time (see fire()). The next tick
        // starts a 30-tick cooldown.
        if (mode == AnnihilatorMode.CHARGED && elapsed > AnnihilatorStats.chargedCharge(form)) {
            elapsed = -AnnihilatorStats.CANNON_REST;
        }
    }

    private void fire(ServerLevel level) {
        if (elapsed == IDLE || elapsed < 0) return;

        switch (mode) {
            case LASER: {
                final int charge = AnnihilatorStats.laserCharge(form);
                if (elapsed < charge) {
                    if (elapsed % 10 == 0) {
                        // Charge hum rising in pitch from 0.9 to 1.4 over the charge.
                        sound(level, ModSounds.LASER_CHARGE.get(), 0.8F, 0.9F + 0.5F * elapsed / charge);
                    }
                    if (elapsed == 0) sound(level, SoundEvents.BEACON_POWER_SELECT, 0.9F, 1.3F);
                    return;
                }
                final int beam = elapsed - charge;
                if (beam == 0) sound(level, SoundEvents.WARDEN_SONIC_BOOM, 0.9F, 1.3F);
                // The shoot sound repeats every 6 beam ticks. Damage is applied on its own
                // interval.
                if (beam % 6 == 0) sound(level, ModSounds.LASER_SHOOT.get(), 1.0F, 0.85F);
                if (beam % AnnihilatorStats.laserInterval(form) == 0) {
                    final Aim aim = aim();
                    AnnihilatorFiring.cannonLaser(level, aim.muzzle(), aim.dir(), ownerOf(level), form);
                }
            }
            return;
            case BLASTER:
                if (AnnihilatorStats.blasterFires(elapsed, form, 0)) {
                    final Aim aim = aim();
                    AnnihilatorFiring.cannonBolt(level, aim.muzzle(), aim.dir(), ownerOf(level), form);
                }
                return;
            case CHARGED: {
                final int charge = AnnihilatorStats.chargedCharge(form);
                // The charge hum plays every 5 ticks, rising from pitch 0.7 to 1.6. Ticks between
                // hums fall through to the check below and return there.
                if (elapsed < charge && elapsed % 5 == 0) {
                    sound(level, ModSounds.LASER_CHARGE.get(), 0.7F, 0.7F + 0.9F * elapsed / charge);
                    return;
                }
                if (elapsed != charge) return;
                final Aim aim = aim();
                AnnihilatorFiring.cannonCharged(
                        level, aim.muzzle(), aim.dir(), ownerOf(level), form, Vec3.atCenterOf(worldPosition));
                return;
            }
        }
    }

    /** Plays a sound at the cannon head, in world space. */
    private void sound(ServerLevel level, SoundEvent sound, float volume, float pitch) {
        // The head centre is mapped to world space so the sound follows a moved sub-level.
        final var at = SableCompat.toWorld(level, Vec3.atCenterOf(head()));
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.BLOCKS, volume, pitch);
    }

    /** The owning player, if online. */
    @Nullable
    private Entity ownerOf(ServerLevel level) {
        // Null when no owner is stored or that player is not in this level.
        return owner == null ? null : level.getPlayerByUUID(owner);
    }

    /** Reads side wires and link channels to drive the aim, the firing state and the mode. */
    private void tickControls(ServerLevel level, BlockPos pos, BlockState state) {
        final Direction face = face();
        final Direction front = front();
        final int leftWire = wire(level, pos, CannonControls.side(face, front, CannonControls.Side.LEFT));
        final int rightWire = wire(level, pos, CannonControls.side(face, front, CannonControls.Side.RIGHT));
        final int frontWire = wire(level, pos, CannonControls.side(face, front, CannonControls.Side.FRONT));
        final int backWire = wire(level, pos, CannonControls.side(face, front, CannonControls.Side.BACK));

        // Each side takes the stronger of its wire and its link, and left minus right sets the
        // turn rate. Full strength 15 moves the target yaw 6 degrees a tick.
        final int turn = Math.max(leftWire, received[CannonControls.Channel.TURN_LEFT.ordinal()])
                - Math.max(rightWire, received[CannonControls.Channel.TURN_RIGHT.ordinal()]);
        int pitchAxis = received[CannonControls.Channel.RAISE.ordinal()]
                + frontWire
                - received[CannonControls.Channel.LOWER.ordinal()];
        // A net signal of 15 moves the target pitch 3 degrees a tick.
        float newPitch = targetPitch + pitchAxis * CannonAim.REDSTONE_PITCH;
        // Link raise/lower signals take precedence and cancel the front-wire lift.
        if (received[CannonControls.Channel.RAISE.ordinal()] > 0
                || received[CannonControls.Channel.LOWER.ordinal()] > 0) {
            wireLifted = false;
        } else if (frontWire > 0) {
            wireLifted = true;
        } else if (wireLifted) {
            // Once the front wire is off, the target steps down 3 degrees a tick toward 0, e.g.
            // 10, 7, 4, 1, 0. A target already below 0 is kept as it is, and the flag clears
            // either way.
            newPitch = Math.max(Math.min(targetPitch, 0.0F), targetPitch - CannonAim.RETURN_PITCH);
            if (newPitch <= 0.0F) wireLifted = false;
        }

        if (turn != 0 || newPitch != targetPitch) retarget(targetYaw + turn * CannonAim.REDSTONE_YAW, newPitch);
        final boolean fire = backWire > 0 || received[CannonControls.Channel.FIRE.ordinal()] > 0;
        if (fire != state.getValue(AnnihilatorCannonBlock.POWERED)) {
            // Flag 2 updates clients without notifying neighbours.
            level.setBlock(pos, state.setValue(AnnihilatorCannonBlock.POWERED, fire), 2);
        }
        final int modeSignal = received[CannonControls.Channel.MODE.ordinal()];
        // Edge, not level: a held lever is one press.
        if (modeSignal > 0 && lastModeSignal == 0) cycleMode();
        lastModeSignal = modeSignal;
    }

    /** Redstone signal from the neighbour on the given side. */
    private static int wire(Level level, BlockPos pos, Direction side) {
        return level.getSignal(pos.relative(side), side);
    }

    /** Sets a new aim target with pitch clamped to -25..80 degrees; marks it for sync if it changed. */
    private void retarget(float newYaw, float newPitch) {
        newPitch = Mth.clamp(newPitch, CannonAim.PITCH_MIN, CannonAim.PITCH_MAX);
        // The wrapped comparison treats 370 and 10 as the same yaw, so no sync is flagged.
        if (Mth.wrapDegrees(newYaw - targetYaw) == 0.0F && newPitch == targetPitch) return;

        targetYaw = Mth.wrapDegrees(newYaw);
        targetPitch = newPitch;
        aimDirty = true;
    }

    /** Snaps the cannon to its rest pose: rest yaw, level pitch. */
    public void rest() {
        final float rest = CannonAim.restYaw(face(), front());
        targetYaw = rest;
        prevYaw = rest;
        yaw = rest;
        targetPitch = 0.0F;
        prevPitch = 0.0F;
        pitch = 0.0F;
        wireLifted = false;
        syncNow();
    }

    // === Frequency management ===

    /** Stores a single-item copy of the stack in the slot and relinks its channel. */
    public void setFrequency(CannonControls.Slot slot, ItemStack stack) {
        final ItemStack now = stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
        // Count is ignored. The same item with the same components changes nothing: no relink, no
        // sound, no sync.
        if (ItemStack.isSameItemSameComponents(now, frequencies[slot.id()])) return;

        // Slot ids are laid out as channel*2 and channel*2+1, the same pairing link() reads.
        final int channel = slot.channel().ordinal();
        unlink(channel);
        frequencies[slot.id()] = now;
        link(channel);

        if (level instanceof ServerLevel server) {
            sound(server, now.isEmpty() ? SoundEvents.ITEM_FRAME_REMOVE_ITEM : SoundEvents.ITEM_FRAME_ADD_ITEM, 0.7F, 1.4F);
        }
        syncNow();
    }

    /** Registers the channel's Create link; server side only. */
    private void link(int channel) {
        // The received signal is reset on both sides, even where no link is made.
        received[channel] = 0;
        if (level == null || level.isClientSide() || isRemoved()) return;

        // The callback writes the channel's signal as Create delivers it. The supplier reports the
        // link invalid once this block entity is removed.
        links[channel] = CreateLinks.link(
                level,
                worldPosition,
                frequencies[channel * 2],
                frequencies[channel * 2 + 1],
                strength -> received[channel] = strength,
                () -> !isRemoved() && level != null);
    }

    private void unlink(int channel) {
        if (links[channel] != null && level != null) CreateLinks.unlink(level, links[channel]);
        links[channel] = null;
        received[channel] = 0;
    }

    private void linkAll() {
        for (int channel = 0; channel < CannonControls.CHANNELS; channel++) {
            // Channels that already hold a handle are skipped, so a repeated onLoad does not
            // register twice.
            if (links[channel] == null) link(channel);
        }
    }

    private void unlinkAll() {
        for (int channel = 0; channel < CannonControls.CHANNELS; channel++) unlink(channel);
    }

    public void cycleMode() {
        final var all = AnnihilatorMode.values();
        setMode(all[(mode.ordinal() + 1) % all.length]);
    }

    /** The button's faces map to the modes in {@link AnnihilatorMode} order. */
    public void selectMode(int button) {
        final var all = AnnihilatorMode.values();
        // The click plays even when the mode does not change.
        if (level instanceof ServerLevel server) {
            sound(server, SoundEvents.STONE_BUTTON_CLICK_ON, 0.6F, 1.4F);
        }
        // Out-of-range buttons are clamped to the first or last mode.
        setMode(all[Mth.clamp(button, 0, all.length - 1)]);
    }

    private void setMode(AnnihilatorMode next) {
        if (next == mode) return;

        mode = next;
        // Restart the running burst under the new mode.
        if (elapsed != IDLE) elapsed = 0;
        if (level instanceof ServerLevel server) {
            sound(server, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8F, 1.2F + 0.2F * mode.ordinal());
        }
        syncNow();
    }

    // === Sync & persistence ===

    /** Clears the pending aim sync, restarts its cooldown and sends the state to clients. */
    private void syncNow() {
        aimDirty = false;
        syncCooldown = 2;
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    protected void applyImplicitComponents(BlockEntity.DataComponentInput components) {
        super.applyImplicitComponents(components);
        // A missing component means form 1, and any value is held to 1..5.
        form = Mth.clamp(
                components.getOrDefault(ModDataComponents.ANNIHILATOR_LEVEL.get(), 1),
                1, 5);
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // Form 1 is left off, so a level-1 cannon yields an item without the component.
        if (form > 1) components.set(ModDataComponents.ANNIHILATOR_LEVEL.get(), form);
    }

    @Override
    public void removeComponentsFromTag(CompoundTag tag) {
        super.removeComponentsFromTag(tag);
        // Form travels as an item component, so it is stripped from the tag copied onto the item.
        tag.remove("Form");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("Form", form);
        tag.putInt("Mode", mode.ordinal());
        tag.putFloat("Yaw", yaw);
        tag.putFloat("Pitch", pitch);
        tag.putFloat("TargetYaw", targetYaw);
        tag.putFloat("TargetPitch", targetPitch);
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putBoolean("WireLifted", wireLifted);
        final ListTag list = new ListTag();
        for (int i = 0; i < frequencies.length; i++) {
            if (frequencies[i].isEmpty()) continue;
            final CompoundTag entry = (CompoundTag) frequencies[i].save(registries);
            entry.putByte("Slot", (byte) i);
            list.add(entry);
        }
        tag.put("Frequencies", list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("Form")) form = Mth.clamp(tag.getInt("Form"), 1, 5);

        final AnnihilatorMode was = mode;
        mode = AnnihilatorMode.byId(tag.getInt("Mode"));
        // Mirrors setMode when a sync brings a different mode.
        if (mode != was && elapsed != IDLE) elapsed = 0;

        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        wireLifted = tag.getBoolean("WireLifted");
        targetYaw = tag.getFloat("TargetYaw");
        targetPitch = Mth.clamp(tag.getFloat("TargetPitch"), CannonAim.PITCH_MIN, CannonAim.PITCH_MAX);

        // The old frequencies are kept so that only channels whose pair changed are relinked. A
        // sync with unchanged frequencies keeps the received signals.
        final ItemStack[] before = frequencies.clone();
        java.util.Arrays.fill(frequencies, ItemStack.EMPTY);
        final ListTag list = tag.getList("Frequencies", 10);
        for (int i = 0; i < list.size(); i++) {
            final CompoundTag entry = list.getCompound(i);
            // The byte is signed, so negative and out-of-range slots are skipped.
            final int slot = entry.getByte("Slot");
            if (slot >= 0 && slot < frequencies.length) {
                frequencies[slot] = ItemStack.parseOptional(registries, entry);
            }
        }
        // Relink the channels whose frequencies changed.
        if (level != null && !level.isClientSide()) {
            for (int channel = 0; channel < CannonControls.CHANNELS; channel++) {
                if (!ItemStack.isSameItemSameComponents(before[channel * 2], frequencies[channel * 2])
                        || !ItemStack.isSameItemSameComponents(before[channel * 2 + 1], frequencies[channel * 2 + 1])) {
                    unlink(channel);
                    link(channel);
                }
            }
        }

        // Only the first load takes the saved angles; later updates leave the slew running.
        if (!read) {
            yaw = prevYaw = tag.getFloat("Yaw");
            pitch = prevPitch = Mth.clamp(tag.getFloat("Pitch"), CannonAim.PITCH_MIN, CannonAim.PITCH_MAX);
            read = true;
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client update carries the full saved state, frequencies and owner included.
        final CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Clients register for rendering. The server registers the Create links.
        if (level != null && level.isClientSide()) CLIENT_LOADED.add(this);
        else linkAll();
    }

    @Override
    public void setRemoved() {
        // Links are dropped before removal so Create stops calling back into this block entity.
        unlinkAll();
        super.setRemoved();
        if (level != null && level.isClientSide()) CLIENT_LOADED.remove(this);
    }

    @Override
    public void onChunkUnloaded() {
        // Unloading a chunk also drops the links; onLoad registers them again.
        unlinkAll();
        super.onChunkUnloaded();
    }

}
