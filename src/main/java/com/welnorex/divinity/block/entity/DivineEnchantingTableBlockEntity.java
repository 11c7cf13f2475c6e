package com.welnorex.divinity.block.entity;

import com.welnorex.divinity.enchantment.DivineEnchanting;
import com.welnorex.divinity.menu.DivineEnchantingTableMenu;
import com.welnorex.divinity.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The divine Enchanting Table in the world. The menu never does the item work —
 * the input + result stay behind as display state, and only here is the finished
 * object handed over to the owner.
 *
 * <p>Handoff: the finished object goes back into the owner's menu only if the owner
 * is still in reach with that menu open; otherwise it goes into their inventory, or
 * waits for them if they are out of reach.</p>
 */
public final class DivineEnchantingTableBlockEntity extends BlockEntity {

    /**
     * Dividing by 4 keeps now - workAt from overflowing: the difference stays a large positive
     * number, so a table that has never worked is never inside the 0..WORK_TICKS window.
     */
    private static final long NEVER = Long.MIN_VALUE / 4;

    /** Work ticks; the milestones the animation and the menu play at. */
    public static final int WORK_TICKS = 64;
    /**
     * The milestones must stay in the order FLASH_TICK < RETURN_TICK < DELIVER_TICK < WORK_TICKS;
     * the server tick relies on the decision window coming before delivery.
     */
    public static final int FLASH_TICK = 30;
    public static final int RETURN_TICK = 46;
    public static final int DELIVER_TICK = 56;

    /** Height of the tome above the block bottom — the display and the handoff share it. */
    public static final double TOME_HEIGHT = 1.12;

    /** How far the owner may be from the tome to receive the object. */
    private static final double REACH = 16.0;

    // --- saved work state (the GUI gets a client-side copy through the update packet) ---
    private long workAt = NEVER; // NEVER means: nothing has run
    /**
     * Stored as the ordinal of DivineEnchanting.Mode and turned back through Mode.of, so
     * reordering that enum changes what saved tables read back.
     */
    private int workMode;
    private int workLevels;
    /** entity id of the owner; the per-viewer animations are distributed by it */
    private int workPlayer = -1;
    /** display stacks: the input is the untouched original, the result the finished object */
    private ItemStack workInput = ItemStack.EMPTY;
    private ItemStack workResult = ItemStack.EMPTY;
    /** Decided at RETURN_TICK: true = the object flies back into the owner's menu,
     *  false = it goes elsewhere (inventory, waiting list or the ground). */
    private boolean workBack;
    /**
     * Makes sure the hand-off decision runs once per job; startWork resets it.
     */
    private boolean backDecided;

    /** server-only: the object on its way back to the owner */
    private ItemStack pending = ItemStack.EMPTY;
    /**
     * Saved only while pending holds an object, so after delivery a reloaded table has no owner.
     */
    @Nullable private UUID workOwner;

    /** delivered objects whose owner was not in reach at the time */
    private record Unclaimed(UUID owner, ItemStack stack) {}
    private final List<Unclaimed> unclaimed = new ArrayList<>();

    // --- client-only animation state (the per-frame fields of the enchanting table tome) ---
    public int time;
    public float flip, oFlip, flipT, flipA;
    public float open, oOpen;
    public float rot, oRot, tRot;

    private static final RandomSource RANDOM = RandomSource.create();

    public DivineEnchantingTableBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DIVINE_ENCHANTING_TABLE.get(), pos, state);
    }

    /** Starts one job; refused while another one is still running or the result is empty. */
    public boolean startWork(Player player, DivineEnchanting.Mode mode, int levels, ItemStack input, ItemStack result) {
        if (!(level instanceof ServerLevel sl)) return false;
        // A job counts as running until its object is delivered, not just for WORK_TICKS, so a
        // second job cannot replace an undelivered result.
        if (isWorking(sl.getGameTime()) || result.isEmpty()) return false;
        workAt = sl.getGameTime();
        workMode = mode.ordinal();
        workLevels = Math.max(0, levels);
        workPlayer = player.getId();
        workOwner = player.getUUID();
        workInput = WorkDisplay.of(input);
        workResult = WorkDisplay.of(result);
        workBack = false;
        backDecided = false;
        // A separate copy, so the object handed over does not share state with the caller's stack.
        pending = result.copy();
        setChanged();
        BlockState state = getBlockState();
        // The client copy of the work state comes through this update; without it the animation
        // would not start for viewers.
        sl.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);

        Vec3 tome = tome();
        sl.playSound(null, tome.x, tome.y, tome.z, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.BLOCKS, 1.2F, 0.75F);
        sl.playSound(null, tome.x, tome.y, tome.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1.2F, 0.6F);
        return true;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, DivineEnchantingTableBlockEntity be) {
        if (!(level instanceof ServerLevel sl) || be.workAt == NEVER) return;
        long since = level.getGameTime() - be.workAt;
        Vec3 tome = be.tome();

        // the flash is the turning point; purification adds a soul voice there
        if (since == FLASH_TICK) {
            sl.playSound(null, tome.x, tome.y, tome.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 0.9F, 1.5F);
            sl.playSound(null, tome.x, tome.y, tome.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.6F, 0.9F);
            if (be.getWorkMode() == DivineEnchanting.Mode.PURIFY) {
                sl.playSound(null, tome.x, tome.y, tome.z, SoundEvents.SOUL_ESCAPE.value(), SoundSource.BLOCKS, 2.0F, 0.8F);
            }
        }

        // hand-off decision at the end of the object animation: is the owner's menu there?
        if (since >= RETURN_TICK && since < DELIVER_TICK && !be.backDecided && !be.pending.isEmpty()) {
            be.backDecided = true;
            DivineEnchantingTableMenu m = be.ownerMenu(sl);
            // Only a display hint for clients; deliver checks the menu again when the object
            // actually arrives.
            be.workBack = m != null && m.canReceive(sl, pos, be.pending);
            be.setChanged();
            sl.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
        }

        // deliver at DELIVER_TICK, or at once if the game time went backwards
        if (!be.pending.isEmpty() && (since >= DELIVER_TICK || since < 0)) {
            be.deliver(sl);
        }

        // hand over waiting objects whose owner has since turned up
        if (!be.unclaimed.isEmpty() && level.getGameTime() % 20 == 0) {
            be.giveUnclaimed(sl, null);
        }
    }

    /** The owner, but only if alive, in this level and within reach of the tome. */
    @Nullable
    private Player owner(ServerLevel sl, @Nullable UUID id) {
        Player p = id == null ? null : sl.getPlayerByUUID(id);
        // Squared distance against REACH squared: 16 blocks gives 256.
        if (p == null || !p.isAlive() || p.level() != sl || p.distanceToSqr(tome()) > REACH * REACH) return null;
        return p;
    }

    /** The owner's open divine-table menu, if any. */
    @Nullable
    private DivineEnchantingTableMenu ownerMenu(ServerLevel sl) {
        Player p = owner(sl, workOwner);
        return p != null && p.containerMenu instanceof DivineEnchantingTableMenu m ? m : null;
    }

    private void deliver(ServerLevel sl) {
        ItemStack stack = pending;
        // Cleared before the object is handed on, so the same stack can never be delivered twice.
        pending = ItemStack.EMPTY;
        setChanged();
        Vec3 tome = tome();
        Player p = owner(sl, workOwner);
        if (p != null) {
            // the object flies back only to a menu that accepts it for this block;
            // otherwise it goes into the owner's inventory
            DivineEnchanting.Mode m = getWorkMode();
            // Only upgrade and purify results may return to the menu; every other mode always goes
            // to the inventory.
            boolean toMenu = //
                    (m == DivineEnchanting.Mode.UPGRADE || m == DivineEnchanting.Mode.PURIFY) //
                            && p.containerMenu instanceof DivineEnchantingTableMenu menu //
                            && menu.receive(sl, worldPosition, stack);
            if (!toMenu) give(sl, p, stack);
        } else if (workOwner != null) {
            // owner out of reach — keep it for them
            unclaimed.add(new Unclaimed(workOwner, stack));
        } else {
            // no recorded owner: the object drops onto the block
            Containers.dropItemStack(sl, tome.x, tome.y + 0.15, tome.z, stack);
        }
        sl.playSound(null, tome.x, tome.y, tome.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.2F, 1.5F);
    }

    private static void give(ServerLevel sl, Player p, ItemStack stack) {
        p.getInventory().placeItemBackInInventory(stack);
        sl.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.5F, 1.3F);
    }

    /** Gives waiting objects (of one owner, or all of them) to their owners who are in reach. */
    public void giveUnclaimed(ServerLevel sl, @Nullable Player only) {
        boolean changed = false;
        for (Iterator<Unclaimed> it = unclaimed.iterator(); it.hasNext(); ) {
            Unclaimed u = it.next();
            // With a player given, only that player's objects are handed out; others stay in the
            // list.
            if (only != null && !u.owner().equals(only.getUUID())) continue;
            Player p = owner(sl, u.owner());
            if (p != null) {
                give(sl, p, u.stack());
                it.remove();
                changed = true;
            }
        }
        if (changed) setChanged();
    }

    /** Block break: the pending object and all waiting objects drop onto the block. */
    public void dropPending(Level world) {
        // Drops from one block above the bottom center, not from the tome height.
        double x = worldPosition.getX() + 0.5, y = worldPosition.getY() + 1, z = worldPosition.getZ() + 0.5;
        if (!pending.isEmpty()) Containers.dropItemStack(world, x, y, z, pending);
        pending = ItemStack.EMPTY;
        for (Unclaimed u : unclaimed) Containers.dropItemStack(world, x, y, z, u.stack());
        unclaimed.clear();
    }

    // ------------------------------------------------------------------------
    // client side — the tome code, adapted from Minecraft's enchanting table
    // (pages flip more often while working)
    // ------------------------------------------------------------------------

    public static void clientTick(Level level, BlockPos pos, BlockState state, DivineEnchantingTableBlockEntity t) {
        t.animateTome(level, pos);

        // ambient enchant particles around the tome
        RandomSource r = level.random;
        // About one particle every 14 ticks, launched along a random direction at a distance
        // between 1.2 and 2.4 blocks.
        if (r.nextInt(14) == 0) {
            Vec3 tome = t.tome();
            double a = r.nextDouble() * Math.PI * 2;
            double dist = 1.2 + r.nextDouble() * 1.2;
            level.addParticle(ParticleTypes.ENCHANT,
                    tome.x, tome.y + 1.2, tome.z,
                    Math.cos(a) * dist, -0.9 - r.nextDouble() * 0.5, Math.sin(a) * dist);
        }
    }

    /** Per-frame tome logic: turn toward the nearest player, open up, flip pages. */
    private void animateTome(Level level, BlockPos pos) {
        this.oOpen = this.open;
        this.oRot = this.rot;
        // Only players within 3.5 blocks of the block center open the tome and turn it toward
        // them.
        Player player = level.getNearestPlayer(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 3.5D, false);
        long since = level.getGameTime() - workAt;
        // On the client pending is never synced, so here only the time window counts as working.
        boolean working = since >= 0 && since < WORK_TICKS;
        if (player != null) {
            double dx = player.getX() - (pos.getX() + 0.5);
            double dz = player.getZ() - (pos.getZ() + 0.5);
            this.tRot = (float) Mth.atan2(dz, dx);
            this.open += 0.1F;
            // While the tome is still less than half open it picks a new page target every tick.
            if (this.open < 0.5F || RANDOM.nextInt(working ? 3 : 40) == 0) {
                // pages flip more often while working; idle keeps Minecraft's original frequency
                float oldFlipT = this.flipT;
                // The difference of two rolls can be zero; looping guarantees the target page
                // really changes.
                do this.flipT += RANDOM.nextInt(4) - RANDOM.nextInt(4);
                while (oldFlipT == this.flipT);
            }
        } else {
            // With no player nearby the tome slowly turns on its own, 0.02 radians per tick, and
            // closes.
            this.tRot += 0.02F;
            this.open -= 0.1F;
        }
        while (this.rot >= Math.PI) this.rot -= (float) (Math.PI * 2);
        while (this.rot < -Math.PI) this.rot += (float) (Math.PI * 2);
        while (this.tRot >= Math.PI) this.tRot -= (float) (Math.PI * 2);
        while (this.tRot < -Math.PI) this.tRot += (float) (Math.PI * 2);
        // All angles are wrapped to [-π, π) first so the gap is the short way round; without it
        // the tome could spin nearly a full turn.
        float gap = this.tRot - this.rot;
        while (gap >= Math.PI) gap -= (float) (Math.PI * 2);
        while (gap < -Math.PI) gap += (float) (Math.PI * 2);
        this.rot += gap * 0.4F;
        this.open = Mth.clamp(this.open, 0.0F, 1.0F);
        this.time++;
        this.oFlip = this.flip;
        // The page speed is capped at 0.2 per tick toward the target and then smoothed.
        float toward = Mth.clamp((this.flipT - this.flip) * 0.4F, -0.2F, 0.2F);
        this.flipA += (toward - this.flipA) * 0.9F;
        this.flip += this.flipA;
    }

    // ------------------------------------------------------------------------
    // shared state access
    // ------------------------------------------------------------------------

    public boolean isWorking(long now) {
        long since = now - workAt;
        // The pending check only matters on the server; clients rely on the time window alone.
        return (since >= 0 && since < WORK_TICKS) || !pending.isEmpty();
    }

    /** Ticks until the job ends; 0 when idle. */
    public int workLeft(long now) {
        if (!isWorking(now)) return 0;
        // Never reports 0 while working: a job past WORK_TICKS that still waits to deliver shows
        // 1, and a start time in the future shows at most WORK_TICKS.
        return (int) Mth.clamp(WORK_TICKS - (now - workAt), 1, WORK_TICKS);
    }

    public long getWorkAt() { return workAt; }
    public DivineEnchanting.Mode getWorkMode() { return DivineEnchanting.Mode.of(workMode); }
    public int getWorkLevels() { return workLevels; }
    public int getWorkPlayer() { return workPlayer; }
    public ItemStack getWorkInput() { return workInput; }
    public ItemStack getWorkResult() { return workResult; }
    public boolean isWorkBack() { return workBack; }

    private Vec3 tome() {
        // The same point the client uses for the tome display, so sounds, particles and reach all
        // center on the tome.
        return Vec3.atBottomCenterOf(worldPosition).add(0, TOME_HEIGHT, 0);
    }

    // ------------------------------------------------------------------------
    // persistence & network sync
    // ------------------------------------------------------------------------

    private void writeWork(CompoundTag tag, HolderLookup.Provider registries, boolean forClients) {
        if (workAt != NEVER) {
            tag.putLong("WorkAt", workAt);
            tag.putInt("WorkMode", workMode);
            tag.putInt("WorkLevels", workLevels);
            tag.putBoolean("WorkBack", workBack);
            // Entity ids only hold for the current session, so the owner id goes to clients but is
            // never saved.
            if (forClients) tag.putInt("WorkPlayer", workPlayer);
            if (!workInput.isEmpty()) tag.put("WorkInput", workInput.save(registries));
            if (!workResult.isEmpty()) tag.put("WorkResult", workResult.save(registries));
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        writeWork(tag, registries, false);
        if (!pending.isEmpty()) {
            tag.put("Pending", pending.save(registries));
            // The owner is written only together with the pending object it belongs to.
            if (workOwner != null) tag.putUUID("Owner", workOwner);
        }
        if (!unclaimed.isEmpty()) {
            ListTag list = new ListTag();
            for (Unclaimed u : unclaimed) {
                CompoundTag ct = new CompoundTag();
                ct.putUUID("Owner", u.owner());
                ct.put("Item", u.stack().save(registries));
                list.add(ct);
            }
            tag.put("Unclaimed", list);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        workAt = tag.contains("WorkAt") ? tag.getLong("WorkAt") : NEVER;
        // A missing key reads as 0, which is the first mode, when no work was ever saved.
        workMode = tag.getInt("WorkMode");
        workLevels = tag.getInt("WorkLevels");
        workPlayer = tag.contains("WorkPlayer") ? tag.getInt("WorkPlayer") : -1;
        workInput = tag.contains("WorkInput")
                ? WorkDisplay.of(ItemStack.parseOptional(registries, tag.getCompound("WorkInput"))) : ItemStack.EMPTY;
        workResult = tag.contains("WorkResult")
                ? WorkDisplay.of(ItemStack.parseOptional(registries, tag.getCompound("WorkResult"))) : ItemStack.EMPTY;
        workBack = tag.getBoolean("WorkBack");
        pending = tag.contains("Pending") ? ItemStack.parseOptional(registries, tag.getCompound("Pending")) : ItemStack.EMPTY;
        // When Pending was absent the owner was never written, so it comes back null.
        workOwner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        unclaimed.clear();
        for (Tag raw : tag.getList("Unclaimed", Tag.TAG_COMPOUND)) {
            CompoundTag ct = (CompoundTag) raw;
            ItemStack stack = ItemStack.parseOptional(registries, ct.getCompound("Item"));
            // Entries without an owner or with an empty item are dropped on load.
            if (ct.hasUUID("Owner") && !stack.isEmpty()) unclaimed.add(new Unclaimed(ct.getUUID("Owner"), stack));
        }
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Clients get only the display state; pending, the owner UUID and the waiting list stay on
        // the server.
        writeWork(tag, registries, true);
        return tag;
    }
}
