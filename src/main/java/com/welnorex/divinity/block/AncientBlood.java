/*
 * Turns Ancient Blood and Ancient Venom into working fluids: lava hardens into different blocks
 * against each, and a glass bottle pointed at an Ancient Blood source becomes an Ancient Blood
 * bottle, either by a player's right-click or by a dispenser. The three public entry points are
 * independent and each must be called once to install its hooks. The hand path ray-casts from the
 * player's eye through SableCompat.clip; the dispenser path looks only at the block the dispenser
 * faces.
 */
package com.welnorex.divinity.block;

import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.registry.ModFluids;
import com.welnorex.divinity.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.dispenser.BlockSource;
import net.minecraft.core.dispenser.DispenseItemBehavior;
import net.minecraft.core.dispenser.OptionalDispenseItemBehavior;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.fluids.FluidInteractionRegistry;
import net.neoforged.neoforge.fluids.FluidType;

/**
 * Ancient Blood and Ancient Venom: their interactions with lava, filling glass
 * bottles from Ancient Blood by hand, and the matching dispenser behaviours.
 */
public final class AncientBlood {

    private AncientBlood() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(AncientBlood::onUse);
    }

    public static void registerFluidInteractions() {
        FluidType lava = NeoForgeMod.LAVA_TYPE.value();

        // Lava meeting blood or venom: a lava source hardens into the first block,
        // flowing lava into the second.
        FluidInteractionRegistry.addInteraction(lava, new FluidInteractionRegistry.InteractionInformation(
                ModFluids.ANCIENT_BLOOD_TYPE.get(),
                state -> state.isSource() ? Blocks.CRYING_OBSIDIAN.defaultBlockState() : Blocks.NETHERRACK.defaultBlockState()));

        FluidInteractionRegistry.addInteraction(lava, new FluidInteractionRegistry.InteractionInformation(
                ModFluids.ANCIENT_VENOM_TYPE.get(),
                state -> state.isSource() ? Blocks.DEEPSLATE.defaultBlockState() : Blocks.COBBLED_DEEPSLATE.defaultBlockState()));

        // Blood or venom with lava directly above it hardens.
        FluidInteractionRegistry.addInteraction(ModFluids.ANCIENT_BLOOD_TYPE.get(),
                new FluidInteractionRegistry.InteractionInformation(
                        AncientBlood::lavaAbove, Blocks.NETHERRACK.defaultBlockState()));

        FluidInteractionRegistry.addInteraction(ModFluids.ANCIENT_VENOM_TYPE.get(),
                new FluidInteractionRegistry.InteractionInformation(
                        AncientBlood::lavaAbove, Blocks.COBBLED_DEEPSLATE.defaultBlockState()));
    }

    /**
     * True only when above is exactly the block over fluidPos and its fluid is lava of any level.
     * For example, with fluid at (0,64,0), lava at (0,65,0) matches, while lava at (1,64,0) fails
     * the position check.
     */
    private static boolean lavaAbove(Level level, BlockPos fluidPos,
            BlockPos above, FluidState state) {
        return above.equals(fluidPos.above())
                && level.getFluidState(above).getFluidType() == NeoForgeMod.LAVA_TYPE.value();
    }

    /** Right-click with a glass bottle on an Ancient Blood source fills it. */
    private static void onUse(PlayerInteractEvent.RightClickItem event) {
        ItemStack stack = event.getItemStack();
        // Any item but a glass bottle returns here, before any ray-cast is done.
        if (!stack.is(Items.GLASS_BOTTLE)) {
            return;
        }

        Player player = event.getEntity();
        Level level = event.getLevel();
        Vec3 start = player.getEyePosition();
        // The ray runs from the eye along the look vector for the player's block reach, so a reach
        // of 4.5 gives a 4.5-block ray.
        Vec3 end = start.add(player.getViewVector(1.0F).scale(player.blockInteractionRange()));

        // Clip against fluid sources so the blood block itself can be hit.
        BlockHitResult hit = SableCompat.clip(level,
                new ClipContext(start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.SOURCE_ONLY, player));
        // A miss, with nothing in reach, leaves the event for other handlers.
        if (hit.getType() != HitResult.Type.BLOCK) {
            return;
        }

        BlockPos pos = hit.getBlockPos();
        // The hit may be a solid block or another fluid's source; only Ancient Blood goes on.
        if (!level.getFluidState(pos).is(ModFluids.ANCIENT_BLOOD.get())) {
            return;
        }
        // Positions the level does not let this player modify are refused.
        if (!level.mayInteract(player, pos)) {
            return;
        }

        // Vanilla's own bottle-fill sound, so this feels like the same gesture.
        level.playSound(player, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BOTTLE_FILL, SoundSource.NEUTRAL, 1.0F, 1.0F);
        // The blood block is not removed; only a FLUID_PICKUP game event is sent at its position.
        level.gameEvent(player, GameEvent.FLUID_PICKUP, pos);

        // createFilledResult takes one bottle and returns either the filled bottle, if the stack
        // was used up, or the smaller stack with the filled bottle given to the player.
        player.setItemInHand(event.getHand(),
                ItemUtils.createFilledResult(stack, player, new ItemStack(ModItems.ANCIENT_BLOOD_BOTTLE.get())));
        player.awardStat(Stats.ITEM_USED.get(Items.GLASS_BOTTLE));
        // Cancelling keeps other right-click handling from running, and the sided success tells
        // both sides the use happened.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));
    }

    /**
     * Blood buckets dispense like water buckets. A dispensed glass bottle facing
     * Ancient Blood fills with it; otherwise the previous bottle behaviour runs.
     */
    public static void registerDispensers() {
        // Blood buckets borrow whatever behaviour is registered for water buckets; if there is
        // none, no blood bucket behaviour is registered.
        DispenseItemBehavior waterBucket = DispenserBlock.DISPENSER_REGISTRY.get(Items.WATER_BUCKET);
        if (waterBucket != null) {
            DispenserBlock.registerBehavior(ModItems.ANCIENT_BLOOD_BUCKET.get(), waterBucket);
        }

        // Read before the bottle behaviour is replaced below, so the fallback is the earlier
        // behaviour and not the wrapper itself.
        DispenseItemBehavior vanillaBottle = DispenserBlock.DISPENSER_REGISTRY.get(Items.GLASS_BOTTLE);
        OptionalDispenseItemBehavior drawBlood = new OptionalDispenseItemBehavior() {
            @Override
            protected ItemStack execute(BlockSource source, ItemStack stack) {
                // Success is set with no checks of its own, because the wrapper calls this only
                // after finding Ancient Blood in front.
                this.setSuccess(true);
                BlockPos pos = source.pos().relative(source.state().getValue(DispenserBlock.FACING));
                source.level().gameEvent(null, GameEvent.FLUID_PICKUP, pos);
                // consumeWithRemainder takes one bottle and places the filled one back in the
                // dispenser, or drops it if there is no room.
                return consumeWithRemainder(source, stack, new ItemStack(ModItems.ANCIENT_BLOOD_BOTTLE.get()));
            }
        };

        DispenserBlock.registerBehavior(Items.GLASS_BOTTLE, (source, stack) -> {
            BlockPos pos = source.pos().relative(source.state().getValue(DispenserBlock.FACING));
            if (source.level().getFluidState(pos).is(ModFluids.ANCIENT_BLOOD.get())) {
                return drawBlood.dispense(source, stack);
            }
            // With no earlier bottle behaviour, the stack is returned unchanged and nothing is
            // dispensed.
            return vanillaBottle != null ? vanillaBottle.dispense(source, stack) : stack;
        });
    }
}
