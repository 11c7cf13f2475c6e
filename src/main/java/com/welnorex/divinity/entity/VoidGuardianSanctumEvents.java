package com.welnorex.divinity.entity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Protects chests sealed by a Void Guardian: players outside creative mode cannot open or
 * break them, and explosions leave them standing.
 */
public final class VoidGuardianSanctumEvents {

    /** How far around a chest to look for the guardian that seals it. */
    private static final double SEARCH_RADIUS = 40.0;

    private VoidGuardianSanctumEvents() {}

    public static void register() {
        var bus = NeoForge.EVENT_BUS;
        // High priority so the click and break are cancelled before normal-priority listeners see
        // them.
        bus.addListener(EventPriority.HIGH, VoidGuardianSanctumEvents::onRightClickBlock);
        bus.addListener(EventPriority.HIGH, VoidGuardianSanctumEvents::onBreak);
        bus.addListener(VoidGuardianSanctumEvents::onExplosion);
    }

    /** The guardian whose seal covers the chest at {@code pos}, or null if there is none. */
    public static VoidGuardianEntity sealOf(Level level, BlockPos pos) {
        // Non-chest blocks return before the entity search, which matters because explosions call
        // this for every affected block.
        if (!(level.getBlockState(pos).getBlock() instanceof ChestBlock)) return null;
        // The search box is a cube reaching 40 blocks past the chest on each side; the guardian
        // must also report that it guards this position.
        List<VoidGuardianEntity> seals = level.getEntitiesOfClass(VoidGuardianEntity.class,
                new AABB(pos).inflate(SEARCH_RADIUS), g -> g.guards(pos));
        // With several matching guardians, the first one returned is used.
        return seals.isEmpty() ? null : seals.get(0);
    }

    /** Sealed chests cannot be opened by players outside creative and spectator mode. */
    private static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        if (player.isCreative() || player.isSpectator()) return;

        Level level = event.getLevel();
        VoidGuardianEntity guardian = sealOf(level, event.getPos());
        if (guardian == null) return;

        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
        reject(level, player, event.getPos(), guardian);
    }

    /** Sealed chests cannot be broken by players outside creative mode. */
    private static void onBreak(BlockEvent.BreakEvent event) {
        Player player = event.getPlayer();
        // Spectators are not exempt here, unlike the click check; non-Level accessors are skipped.
        if (player == null || player.isCreative() || !(event.getLevel() instanceof Level level)) return;

        VoidGuardianEntity guardian = sealOf(level, event.getPos());
        if (guardian == null) return;

        event.setCanceled(true);
        reject(level, player, event.getPos(), guardian);
    }

    /** Removes sealed chests from the blocks an explosion destroys. */
    private static void onExplosion(ExplosionEvent.Detonate event) {
        Level level = event.getLevel();
        if (level.isClientSide) return;
        // One entity search per affected chest; sealed chests survive while other blocks still
        // break.
        event.getAffectedBlocks().removeIf(pos -> sealOf(level, pos) != null);
    }

    private static void reject(LevelAccessor accessor, Player player, BlockPos pos, VoidGuardianEntity guardian) {
        if (!(accessor instanceof ServerLevel level)) return;
        // Seal effect at the relic (or the chest itself), plus lock and resonance sounds.
        Vec3 relic = guardian.getRelic() != null ? guardian.getRelic() : Vec3.atCenterOf(pos);
        VoidGuardianFx.sealReject(level, relic);
        // A null player sends the sounds to everyone nearby, the rejected player included.
        level.playSound(null, pos, SoundEvents.CHEST_LOCKED, SoundSource.BLOCKS, 1.5f, 0.6f);
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 2.0f, 0.5f);
    }
}
