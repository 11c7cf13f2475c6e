package com.welnorex.divinity.client;

import com.welnorex.divinity.miracle.PaletteRules;
import com.welnorex.divinity.network.PaletteOpenPayload;
import com.welnorex.divinity.network.PalettePickPayload;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Creation palette, client side. Pressing the palette key sends {@link PaletteOpenPayload}; pick-block
 * on a block that is not carried and is allowed by {@link PaletteRules} swallows the vanilla pick and
 * asks the server for the block instead ({@link PalettePickPayload}). Creative players keep the vanilla pick.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientPalette {

    public static final KeyMapping PALETTE_KEY = new KeyMapping(
            "key.divinity.creation_palette", InputConstants.Type.KEYSYM, 86,
            "key.categories.divinity");

    private ClientPalette() {
    }

    /** Asks the server to open the palette. */
    static void open() {
        PacketDistributor.sendToServer(PaletteOpenPayload.INSTANCE);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Every queued press is drained each tick, even ignored ones, so presses made while a
        // screen or the wheel is open never fire later.
        while (PALETTE_KEY.consumeClick()) {
            if (player == null || mc.screen != null || ClientAwakeningWheel.isOpen()) {
                continue;
            }
            if (!PaletteRules.canUse(player)) {
                continue;
            }
            PacketDistributor.sendToServer(PaletteOpenPayload.INSTANCE);
        }
    }

    /**
     * LOW priority lets higher-priority handlers act first; if one of them cancels the pick, the
     * isCanceled check below leaves it alone.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPick(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isPickBlock() || event.isCanceled()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Creative players keep the vanilla pick, and players who cannot use the palette are not
        // intercepted.
        if (player == null || mc.level == null || player.isCreative() || !PaletteRules.canUse(player)) {
            return;
        }
        if (!(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) {
            return;
        }
        BlockState state = mc.level.getBlockState(hit.getBlockPos());
        if (state.isAir()) {
            return;
        }
        ItemStack stack = state.getCloneItemStack(hit, mc.level, hit.getBlockPos(), player);
        // findSlotMatchingItem returns -1 when no slot holds the item, so a carried block goes to
        // the vanilla pick.
        if (stack.isEmpty()
                || player.getInventory().findSlotMatchingItem(stack) != -1
                || !PaletteRules.allowed(stack, mc.level)) {
            // Nothing to pick, already carried, or not allowed — leave vanilla behaviour.
            return;
        }
        // Swallow the vanilla pick; the server brings the block to hand instead.
        event.setCanceled(true);
        // Nothing happens locally, so the hand does not swing.
        event.setSwingHand(false);
        PacketDistributor.sendToServer(new PalettePickPayload(stack));
    }
}
