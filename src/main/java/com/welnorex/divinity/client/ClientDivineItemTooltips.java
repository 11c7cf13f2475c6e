/*
 * Restyles tooltips on the client for items picked out by a rarity tag, the golden glint tag or a
 * divine enchantment. look() sorts a stack into one look. The three tooltip handlers each call it
 * on their own, so they agree only because they share that sorting. onItemTooltip adds the
 * unbreakable and ability lines and rebuilds the name line as a coloured gradient.
 * onGatherComponents then swaps that name line for a tinted component for every look except gold.
 * onTooltipColor sets a pulsing border and a look-specific background. onFrameStart clears
 * DivineGlint's per-frame state before each frame.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.enchantment.DivineAbilities;
import com.welnorex.divinity.enchantment.DivineEnchantmentHelper;
import com.welnorex.divinity.registry.ModTags;
import com.mojang.datafixers.util.Either;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientDivineItemTooltips {
    private ClientDivineItemTooltips() {
    }

    /**
     * Resets {@link DivineGlint}'s per-frame state at the start of every rendered frame.
     */
    @SubscribeEvent
    public static void onFrameStart(RenderFrameEvent.Pre event) {
        DivineGlint.resetFrame();
    }

    // ==============================================================
    // Which "look" applies to an item
    // ==============================================================

    private enum Look { NONE, GOLD, VIOLET, DIVINIUM, COSMIC, ICE, ECLIPSE, ANCIENT }

    /**
     * Tooltip background colours, one per look.
     */
    private static final int BACKGROUND = 0xF0150D04;
    /**
     * Values are ARGB, and every background uses the same 0xF0 alpha byte that onTooltipColor also
     * ORs onto its border colours.
     */
    private static final int VIOLET_BACKGROUND = 0xF00F0619;
    private static final int DIVINIUM_BACKGROUND = 0xF0170614;
    private static final int COSMIC_BACKGROUND = 0xF003071A;
    private static final int ICE_BACKGROUND = 0xF0040C1C;
    private static final int ECLIPSE_BACKGROUND = 0xF0000000;
    private static final int ANCIENT_BACKGROUND = 0xF0140405;

    // Tags selecting the rarity look. When a stack carries several, look() decides: cosmic, ice,
    // eclipse, divinium and ancient win over gold, and gold wins over violet.
    /** Violet name look. */
    public static final TagKey<Item> VIOLET_NAME = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("divinity", "violet_name"));

    /** Divinium name look. */
    public static final TagKey<Item> DIVINIUM_NAME = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("divinity", "divinium_name"));

    /** Cosmic name look. */
    public static final TagKey<Item> COSMIC_NAME = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("divinity", "cosmic_name"));

    /** Ice name look. */
    public static final TagKey<Item> ICE_NAME = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("divinity", "ice_name"));

    /** Eclipse name look. */
    public static final TagKey<Item> ECLIPSE_NAME = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("divinity", "eclipse_name"));

    /** Ancient name look. */
    public static final TagKey<Item> ANCIENT_NAME = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("divinity", "ancient_name"));

    // Gives the same gold look as divine items.
    public static final TagKey<Item> GOLDEN_NAME = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("divinity", "golden_name"));

    /**
     * Among the five special tags the first test wins, so cosmic beats ice, ice beats eclipse,
     * eclipse beats divinium and divinium beats ancient.
     */
    private static Look look(ItemStack stack) {
        // Null or empty stacks return NONE before any tag lookup, so every handler can pass the
        // event's stack straight in.
        if (stack == null || stack.isEmpty()) return Look.NONE;
        if (stack.is(COSMIC_NAME)) return Look.COSMIC;
        if (stack.is(ICE_NAME)) return Look.ICE;
        if (stack.is(ECLIPSE_NAME)) return Look.ECLIPSE;
        if (stack.is(DIVINIUM_NAME)) return Look.DIVINIUM;
        if (stack.is(ANCIENT_NAME)) return Look.ANCIENT;
        // Any one of three sources gives the gold look: a divine enchantment, the golden glint tag
        // or the golden name tag.
        if (DivineEnchantmentHelper.isDivine(stack)
                || stack.is(DivineGlint.GOLDEN_GLINT)
                || stack.is(GOLDEN_NAME)) {
            return Look.GOLD;
        }
        // Violet is reached only when nothing above matched.
        return stack.is(VIOLET_NAME) ? Look.VIOLET : Look.NONE;
    }

    // ==============================================================
    // Gold / gradient names
    // ==============================================================

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onItemTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        List<Component> lines = event.getToolTip();
        if (lines.isEmpty()) return;

        // Indestructible items get the vanilla "Unbreakable" line right under the name.
        if (stack.is(ModTags.Items.INDESTRUCTIBLE)) {
            // This runs before the look check, so indestructible items without any look still get
            // the line.
            lines.add(1, Component.translatable("item.unbreakable").withStyle(ChatFormatting.BLUE));
        }

        Look look = look(stack);
        // Items without a look keep their vanilla name line.
        if (look == Look.NONE) return;

        boolean divine = DivineEnchantmentHelper.isDivine(stack);
        if (divine) insertAbilityLines(stack, lines);

        // Custom names keep their italics.
        boolean customName = stack.has(DataComponents.CUSTOM_NAME);

        // Divine enchanted books without a custom name use their own translated title instead of the
        // displayed name.
        String gradientBase = divine && !customName && stack.is(Items.ENCHANTED_BOOK)
                ? Component.translatable("item.divinity.divine_enchanted_book").getString()
                : lines.get(0).getString();
        // The gradient is built from a plain string, which drops the name's original styling, so
        // italics are restored here only for custom names.
        Style gradientStyle = customName ? Style.EMPTY.withItalic(true) : Style.EMPTY;
        // VIOLET reaches the default branch; NONE cannot get here because of the early return
        // above.
        MutableComponent gradient = switch (look) {
            case GOLD -> DivineTextStyle.gradient(gradientBase, gradientStyle, 1.7);
            case DIVINIUM -> DivineTextStyle.divinium(gradientBase, gradientStyle, 0.4);
            case COSMIC -> DivineTextStyle.cosmic(gradientBase, gradientStyle, 0.4);
            case ICE -> DivineTextStyle.ice(gradientBase, gradientStyle, 0.4);
            case ECLIPSE -> DivineTextStyle.eclipse(gradientBase, gradientStyle, 0.4);
            case ANCIENT -> DivineTextStyle.ancient(gradientBase, gradientStyle, 0.4);
            default -> DivineTextStyle.violet(gradientBase, gradientStyle, 0.9);
        };
        // For non-gold looks, onGatherComponents later takes this rebuilt line as element 0 and
        // wraps it.
        lines.set(0, gradient);
    }

    /**
     * Replaces the name line of the non-gold looks with a {@link VioletNameTooltip} component carrying
     * the look's tint index.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onGatherComponents(RenderTooltipEvent.GatherComponents event) {
        Look look = look(event.getItemStack());
        // GOLD and NONE stop here, so gold names stay ordinary text lines carrying the gradient
        // from onItemTooltip.
        if (look != Look.VIOLET && look != Look.DIVINIUM && look != Look.COSMIC && look != Look.ICE && look != Look.ECLIPSE && look != Look.ANCIENT) return;
        List<Either<FormattedText, TooltipComponent>> elements = event.getTooltipElements();
        if (elements.isEmpty()) return;
        // The tint index tells VioletNameTooltip which look to draw; VIOLET gets 0 through the
        // default branch.
        int tint = switch (look) {
            case DIVINIUM -> 1;
            case COSMIC -> 2;
            case ICE -> 3;
            case ECLIPSE -> 4;
            case ANCIENT -> 5;
            default -> 0;
        };
        // Only a text element is replaced; if element 0 is already a component, left() is empty
        // and nothing changes.
        elements.get(0).left().ifPresent(text ->
                elements.set(0, Either.right(new VioletNameTooltip.Data(text, tint))));
    }

    /**
     * Inserts the ability lines after the last line showing one of the stack's enchantment names, or at
     * the end of the tooltip if there is none.
     */
    private static void insertAbilityLines(ItemStack stack, List<Component> lines) {
        List<Component> abilityLines = new ArrayList<>();
        DivineAbilities.appendTooltip(stack, abilityLines);
        // With no ability lines the tooltip is left as it is.
        if (abilityLines.isEmpty()) return;

        // -1 means no enchantment line has been found yet.
        int anchor = -1;
        // Each enchantment's full name with its level is compared as plain text with every line
        // after the name, and the largest matching index is kept. For example, "Sharpness V" at
        // index 2 and "Unbreaking III" at index 3 give an anchor of 3, so the abilities start at
        // index 4.
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : stack.getTagEnchantments().entrySet()) {
            String enchantmentName = Enchantment.getFullname(entry.getKey(), entry.getIntValue()).getString();
            for (int i = 1; i < lines.size(); i++) {
                if (lines.get(i).getString().equals(enchantmentName)) anchor = Math.max(anchor, i);
            }
        }
        // With no matching line, for instance when enchantments are hidden, the abilities go at
        // the very end.
        if (anchor < 0) {
            lines.addAll(abilityLines);
        } else {
            lines.addAll(anchor + 1, abilityLines);
        }
    }

    // ==============================================================
    // Tooltip background and gradient border
    // ==============================================================

    @SubscribeEvent
    public static void onTooltipColor(RenderTooltipEvent.Color event) {
        Look look = look(event.getItemStack());
        // Items without a look keep the vanilla colours.
        if (look == Look.NONE) return;

        // Border colours pulse between two shades, one cycle about every 2.6 seconds.
        float pulse = 0.5f + 0.5f * (float) Math.sin(Util.getMillis() / 1000.0 * 2.4);

        // Each branch blends two 24-bit RGB shades by pulse and ORs in 0xF0 alpha. The start
        // colour uses the lighter pair and the end colour the darker pair. For example, with sin
        // at 0 the pulse is 0.5 and each border sits halfway between its two shades.
        if (look == Look.GOLD) {
            event.setBorderStart(0xF0000000 | DivineTextStyle.lerp(0xD8952A, 0xFFF0B4, pulse));
            event.setBorderEnd(0xF0000000 | DivineTextStyle.lerp(0x5C3606, 0xA8700F, pulse));
            event.setBackground(BACKGROUND);
        } else if (look == Look.COSMIC) {
            event.setBorderStart(0xF0000000 | DivineTextStyle.lerp(0x2E50EA, 0xB8D2FF, pulse));
            event.setBorderEnd(0xF0000000 | DivineTextStyle.lerp(0x07104A, 0x1A36B0, pulse));
            event.setBackground(COSMIC_BACKGROUND);
        } else if (look == Look.ICE) {
            event.setBorderStart(0xF0000000 | DivineTextStyle.lerp(0x6FB2FF, 0xEAF7FF, pulse));
            event.setBorderEnd(0xF0000000 | DivineTextStyle.lerp(0x0E2F5C, 0x2E6FC0, pulse));
            event.setBackground(ICE_BACKGROUND);
        } else if (look == Look.ECLIPSE) {
            event.setBorderStart(0xF0000000 | DivineTextStyle.lerp(0xB8BCC8, 0xFFFFFF, pulse));
            event.setBorderEnd(0xF0000000 | DivineTextStyle.lerp(0x1A1A1E, 0x5A5C66, pulse));
            event.setBackground(ECLIPSE_BACKGROUND);
        } else if (look == Look.ANCIENT) {
            event.setBorderStart(0xF0000000 | DivineTextStyle.lerp(0xC8102E, 0xFF9A7A, pulse));
            event.setBorderEnd(0xF0000000 | DivineTextStyle.lerp(0x3A0408, 0x8A0E16, pulse));
            event.setBackground(ANCIENT_BACKGROUND);
        } else if (look == Look.DIVINIUM) {
            event.setBorderStart(0xF0000000 | DivineTextStyle.lerp(0xD447D2, 0xFFE2FB, pulse));
            event.setBorderEnd(0xF0000000 | DivineTextStyle.lerp(0x5A0E5C, 0xA41CA8, pulse));
            event.setBackground(DIVINIUM_BACKGROUND);
        } else {
            // Only VIOLET reaches this branch, since NONE returned early and every other look
            // matched above.
            event.setBorderStart(0xF0000000 | DivineTextStyle.lerp(0x9C5CFF, 0xF2D2FF, pulse));
            event.setBorderEnd(0xF0000000 | DivineTextStyle.lerp(0x3A0F70, 0x7A2DC0, pulse));
            event.setBackground(VIOLET_BACKGROUND);
        }
    }
}
