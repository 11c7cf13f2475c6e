/*
 * A Curios amulet whose gem count is read from the container component, limited to the first
 * gemCapacity slots. Using it opens the gem menu on the server, sending the hand and capacity to
 * the client. The tooltip reports that count and the levels AncientAmplificationMath derives from
 * it. Equipping is limited to one named curio slot and never happens through use, so use stays
 * free to open the menu.
 */
package com.welnorex.divinity.item;

import com.welnorex.divinity.amplification.AmplificationAmuletMenu;
import com.welnorex.divinity.amplification.AncientAmplificationMath;
import com.welnorex.divinity.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/** Stores Amplification Gems and derives ancient enchantment levels from their quantity. */
public final class AmplificationAmuletItem extends AlwaysFoilItem implements ICurioItem {
    private final int gemCapacity;

    public AmplificationAmuletItem(int gemCapacity, Properties properties) {
        super(properties.stacksTo(1).fireResistant());
        // The accepted range is 1 to 8; any other capacity throws during construction, so a bad
        // registration fails at startup.
        if (gemCapacity <= 0 || gemCapacity > 8) {
            throw new IllegalArgumentException("Amplification amulet capacity must be between 1 and 8");
        }
        this.gemCapacity = gemCapacity;
    }

    public int getGemCapacity() {
        return gemCapacity;
    }

    public int getStoredGemCount(ItemStack amulet) {
        ItemContainerContents contents = amulet.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY);
        int count = 0;
        // Container slots beyond gemCapacity are ignored, and a stack without a container reads as
        // empty, giving 0.
        int slots = Math.min(gemCapacity, contents.getSlots());
        for (int slot = 0; slot < slots; slot++) {
            // This counts slots holding a gem, not item counts; a slot holding three gems still
            // adds 1.
            if (contents.getStackInSlot(slot).is(ModItems.AMPLIFICATION_GEM.get())) count++;
        }
        return count;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack amulet = player.getItemInHand(hand);
        // Only the server opens the menu; the client still gets a success result from sidedSuccess
        // below.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(
                    new SimpleMenuProvider((id, inventory, menuPlayer) -> new AmplificationAmuletMenu(id, inventory, hand),
                            amulet.getHoverName()),
                    buffer -> {
                        // The hand flag is written before the capacity, so the client side must
                        // read them back in that order.
                        buffer.writeBoolean(hand == InteractionHand.MAIN_HAND);
                        buffer.writeVarInt(gemCapacity);
                    });
        }
        return InteractionResultHolder.sidedSuccess(amulet, level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        int gems = getStoredGemCount(stack);
        tooltip.add(Component.translatable("tooltip.divinity.amulet.gems", gems, gemCapacity).withStyle(ChatFormatting.GOLD));
        // The level lines appear only when at least one gem is stored.
        if (gems > 0) {
            tooltip.add(Component.translatable("tooltip.divinity.amulet.level",
                            AncientAmplificationMath.roman(AncientAmplificationMath.effectiveLevel(gems, 0)))
                    .withStyle(ChatFormatting.YELLOW));
            // This repeats the level calculation with 4 as the second argument to effectiveLevel,
            // shown in grey under the first.
            tooltip.add(Component.translatable("tooltip.divinity.amulet.level_divinium",
                            AncientAmplificationMath.roman(AncientAmplificationMath.effectiveLevel(gems, 4)))
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // The constant goes first, so a null slot identifier gives false instead of throwing.
        return "divinity_amulet".equals(slotContext.identifier());
    }

    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        // Right-click never equips the amulet, because use opens the gem menu instead.
        return false;
    }
}
