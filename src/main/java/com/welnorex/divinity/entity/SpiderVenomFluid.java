package com.welnorex.divinity.entity;

import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.registry.ModFluids;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.joml.Vector3f;

/// The Ancient Venom as a fluid — puddles and mist the bursting venom ball leaves,
/// bottled back up with a plain glass bottle.
public final class SpiderVenomFluid {

    private static final float MIST_RADIUS = 2.5f;
    private static final int MIST_TICKS = 300;
    private static final float MIST_TAKEN = 0.5f;

    private SpiderVenomFluid() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(SpiderVenomFluid::onUse);
    }

    // ── puddles ───────────────────────────────────────────────────────────────
    /// Leaves a pool of the venom fluid near {@code pos} — on the spot if it is clear,
    /// otherwise up to a block above, otherwise not at all.
    public static boolean spill(ServerLevel level, @Nullable Entity by, BlockPos pos) {
        // Nothing is placed where the burst's source may not grief. This covers a null source too.
        if (!EventHooks.canEntityGrief(level, by)) return false;
        // The spot is tried first, then the block above it, and never anything further.
        for (BlockPos at : new BlockPos[] {pos, pos.above()}) {
            if (!level.isLoaded(at) || level.isOutsideBuildHeight(at)) continue;

            BlockState state = level.getBlockState(at);
            // A tile that already holds venom counts as done. A flowing one is topped up to a
            // source.
            if (state.getFluidState().getType().isSame(ModFluids.ANCIENT_VENOM.get())) {
                if (!state.getFluidState().isSource())
                    level.setBlock(at, ModFluids.ANCIENT_VENOM.get().defaultFluidState()
                            .createLegacyBlock(), Block.UPDATE_ALL);
                return true;
            }
            // only into a dry spot, and not on top of some other fluid
            FluidState under = level.getFluidState(at.below());
            // Any other fluid here, or a non-venom fluid underneath, ends the whole attempt. It
            // does not move on to the block above.
            if (!state.getFluidState().isEmpty()
                    || !under.isEmpty() && !under.getType().isSame(ModFluids.ANCIENT_VENOM.get()))
                return false;

            boolean air = state.isAir();
            // Air always counts as clear. Anything else must be replaceable, hold no block entity,
            // not be fire, and be destroyable by a living source.
            boolean clear = air || state.canBeReplaced()
                    && !state.hasBlockEntity()
                    && !(state.getBlock() instanceof BaseFireBlock)
                    && (!(by instanceof LivingEntity l) || CommonHooks.canEntityDestroy(level, at, l));
            if (!clear) continue;

            // A replaced block is broken with its drops before the venom takes its place.
            if (!air) level.destroyBlock(at, true);
            return level.setBlock(at, ModFluids.ANCIENT_VENOM.get().defaultFluidState()
                    .createLegacyBlock(), Block.UPDATE_ALL);
        }
        return false;
    }

    // ── airborne ──────────────────────────────────────────────────────────────
    // the airborne part of a burst is a vanilla area cloud, bottled like dragon's breath
    private static final DustParticleOptions MIST =
            new DustParticleOptions(new Vector3f(0.55f, 1f, 0.16f), 1.2f);

    public static void mist(ServerLevel level, @Nullable Entity by, Vec3 at) {
        // the cloud sits on the ground below the burst, not at the height it burst
        double g = ColossusEntity.groundBelow(level, at.x, at.y + 1.0, at.z, 6);
        // With no ground within 6 blocks, the cloud stays at the burst height.
        AreaEffectCloud cloud = new AreaEffectCloud(level, at.x, Double.isNaN(g) ? at.y : g + 0.05, at.z);
        cloud.setRadius(MIST_RADIUS);
        cloud.setDuration(MIST_TICKS);
        cloud.setWaitTime(0);
        // shrinks to nothing over its lifetime
        cloud.setRadiusPerTick(-MIST_RADIUS / MIST_TICKS);
        cloud.setParticle(MIST);
        if (by instanceof LivingEntity living) cloud.setOwner(living);
        level.addFreshEntity(cloud);
    }

    /**
     * A venom cloud is known only by its dust colour and scale. It must still have at least one
     * bottle's worth of radius.
     */
    private static boolean isMist(AreaEffectCloud cloud) {
        return cloud.isAlive() && cloud.getRadius() >= MIST_TAKEN
                && cloud.getParticle() instanceof DustParticleOptions dust
                && (same(dust, MIST) || same(dust, AncientGiantSpiderEntity.VENOM_DUST));
    }

    private static boolean same(DustParticleOptions a, DustParticleOptions b) {
        // Both scales come from the same constants, so an exact float compare is enough.
        return a.getColor().equals(b.getColor()) && a.getScale() == b.getScale();
    }

    // ── bottling ──────────────────────────────────────────────────────────────
    private static void onUse(PlayerInteractEvent.RightClickItem event) {
        ItemStack stack = event.getItemStack();
        if (!stack.is(Items.GLASS_BOTTLE)) return;

        Player player = event.getEntity();
        Level level = event.getLevel();

        // a venom mist nearby comes first; each bottle takes a slice of its radius
        List<AreaEffectCloud> mists = level.getEntitiesOfClass(AreaEffectCloud.class,
                player.getBoundingBox().inflate(2.0), SpiderVenomFluid::isMist);
        if (!mists.isEmpty()) {
            AreaEffectCloud cloud = mists.get(0);
            // Each bottle takes 0.5 of the radius. A fresh 2.5 cloud gives five bottles (2.5, 2.0,
            // 1.5, 1.0, 0.5), or fewer once it has shrunk. Only the server removes the cloud.
            float left = cloud.getRadius() - MIST_TAKEN;
            if (left < MIST_TAKEN) {
                if (!level.isClientSide) cloud.discard();
            } else {
                cloud.setRadius(left);
            }
            bottle(event, stack, level, player, SoundEvents.BOTTLE_FILL_DRAGONBREATH, player.position());
            return;
        }

        // otherwise a venom source block in reach; the block itself stays
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1f).scale(player.blockInteractionRange()));
        // Outline and source-only make the ray stop on a venom source's surface, the same as
        // vanilla bottle filling.
        BlockHitResult hit = SableCompat.clip(level, new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.SOURCE_ONLY, player));
        if (hit.getType() != HitResult.Type.BLOCK) return;

        BlockPos pos = hit.getBlockPos();
        // The source block is left in place, so one pool fills any number of bottles.
        if (!level.getFluidState(pos).is(ModFluids.ANCIENT_VENOM.get())
                || !level.mayInteract(player, pos)) return;

        bottle(event, stack, level, player, SoundEvents.BOTTLE_FILL, Vec3.atCenterOf(pos));
    }

    /// Hands back a Colossus Venom Potion for the empty bottle — shared by both
    /// sources, which pass their own fill sound and pickup spot.
    private static void bottle(PlayerInteractEvent.RightClickItem event, ItemStack stack, Level level,
                               Player player, SoundEvent sound, Vec3 at) {
        level.playSound(player, player.getX(), player.getY(), player.getZ(),
                sound, SoundSource.NEUTRAL, 1f, 1f);
        level.gameEvent(player, GameEvent.FLUID_PICKUP, at);

        ItemStack potion = PotionContents.createItemStack(Items.POTION, ModFluids.COLOSSUS_VENOM_POTION);
        // createFilledResult uses up one empty bottle and hands over the potion, or drops it if
        // the inventory is full.
        player.setItemInHand(event.getHand(), ItemUtils.createFilledResult(stack, player, potion));
        player.awardStat(Stats.ITEM_USED.get(Items.GLASS_BOTTLE));

        // Cancelling stops the bottle's own use from also running, such as scooping water.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));
    }
}
