/*
 * Registers client-side hooks on the mod event bus, on the client only: a Curios renderer and a
 * "gems" item property for both amulet items, an aura layer on each player renderer, screens for
 * two menus, four key mappings, and custom inventory text for two mob effects. The gems property
 * is registered inside enqueueWork, while the other registrations happen directly in their
 * handlers. Both effect text overrides turn the amplifier into a Roman numeral from ROMAN_LEVELS,
 * clamped to levels 1 through 20.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.item.AmplificationAmuletItem;
import com.welnorex.divinity.registry.ModItems;
import com.welnorex.divinity.registry.ModMenus;
import com.welnorex.divinity.registry.ModMobEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffectUtil;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.IClientMobEffectExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

import top.theillusivec4.curios.api.client.CuriosRendererRegistry;

// Registro del lado cliente: amuletos, capa del aura del jugador, pantallas, teclas y texto de los efectos.
@EventBusSubscriber(modid = "divinity", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AmplificationClientSetup {

    /**
     * Index n holds the numeral for level n. Index 0 is never read because callers clamp the level
     * to at least 1.
     */
    private static final String[] ROMAN_LEVELS = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X",
            "XI", "XII", "XIII", "XIV", "XV", "XVI", "XVII", "XVIII", "XIX", "XX"};

    private AmplificationClientSetup() {
    }

    /**
     * Id of the model property that item model overrides can read. Its value is the stored gem
     * count divided by the capacity, so 3 gems in a capacity of 4 gives 0.75.
     */
    public static final ResourceLocation GEMS_PREDICATE = ResourceLocation.fromNamespaceAndPath("divinity",
            "gems");

    @SubscribeEvent
    public static void onClientSetup(final FMLClientSetupEvent event) {
        // Both amulet types get the same renderer and property logic. The enqueued lambda below
        // captures this array.
        AmplificationAmuletItem[] amulets = {
                ModItems.AMPLIFICATION_AMULET.get(),
                ModItems.DIVINE_AMPLIFICATION_AMULET.get()
        };
        for (AmplificationAmuletItem amulet : amulets)
            CuriosRendererRegistry.register(amulet, AmplificationAmuletCurioRenderer::new);
        // ItemProperties registration is deferred with enqueueWork so it runs on the main thread
        // rather than alongside other mods' parallel setup.
        event.enqueueWork(() -> {
            // Each property lambda captures its own amulet, so the capacity always comes from the
            // item type being rendered.
            for (AmplificationAmuletItem amulet : amulets)
                ItemProperties.register(amulet, GEMS_PREDICATE, (stack, level, entity, seed) -> (float) amulet
                        .getStoredGemCount(stack) / (float) amulet.getGemCapacity());
        });
    }

    @SubscribeEvent
    public static void addLayers(final EntityRenderersEvent.AddLayers event) {
        // getSkins yields each player model type, such as wide and slim arms. Only renderers that
        // are PlayerRenderer get the aura layer.
        for (PlayerSkin.Model skin : event.getSkins()) {
            if (event.getSkin(skin) instanceof PlayerRenderer renderer)
                renderer.addLayer(new AmplificationAuraLayer(renderer));
        }
    }

    @SubscribeEvent
    public static void registerScreens(final RegisterMenuScreensEvent event) {
        event.register(ModMenus.AMPLIFICATION_AMULET.get(),
                (menu, inventory, title) -> new AmplificationAmuletScreen(menu, inventory, title));
        event.register(ModMenus.CREATION_PALETTE.get(),
                (menu, inventory, title) -> new PaletteScreen(menu, inventory, title));
    }

    @SubscribeEvent
    public static void registerKeyMappings(final RegisterKeyMappingsEvent event) {
        // The mappings are static fields owned by other classes. They are registered here so they
        // appear in the controls menu.
        event.register(AncientAwakeningClientEvents.AWAKENING_KEY);
        event.register(AncientAwakeningClientEvents.DIVINE_LASER_KEY);
        event.register(ClientAwakeningWheel.WHEEL_KEY);
        event.register(ClientPalette.PALETTE_KEY);
    }

    @SubscribeEvent
    public static void registerMobEffectClientExtensions(final RegisterClientExtensionsEvent event) {
        // Replaces the inventory text for the amplification effect: its name plus a numeral in
        // white, with the duration in grey below. Returning true stops the default text from also
        // being drawn.
        event.registerMobEffect(new IClientMobEffectExtensions() {
            @Override
            public boolean renderInventoryText(MobEffectInstance effect, EffectRenderingInventoryScreen<?> screen,
                    GuiGraphics graphics, int x, int y, int blitOffset) {
                // getAmplifier is zero-based, so adding 1 gives the shown level, clamped to the
                // table. For example, amplifier 0 shows "I", 25 shows "XX" and -3 shows "I".
                int amplifier = Math.max(1, Math.min(20, effect.getAmplifier() + 1));
                // copy() makes a mutable component, so the appends do not change the effect's
                // shared display name.
                Component name = effect.getEffect().value().getDisplayName().copy().append(" ")
                        .append(Component.literal(ROMAN_LEVELS[amplifier]));
                Font font = Minecraft.getInstance().font;
                graphics.drawString(font, name, x + 10, y + 6, 0xFFFFFF);
                // Multiplier 1.0 leaves the duration unscaled, and 20 ticks count as one second.
                graphics.drawString(font, MobEffectUtil.formatDuration(effect, 1.0F, 20.0F), x + 10, y + 16,
                        0x7F7F7F);
                return true;
            }
        }, ModMobEffects.ANCIENT_AMPLIFICATION.get());
        // For the awakening effect, the title depends on the local player: the divine name for a
        // deity and the ancient name otherwise.
        event.registerMobEffect(new IClientMobEffectExtensions() {
            @Override
            public boolean renderInventoryText(MobEffectInstance effect, EffectRenderingInventoryScreen<?> screen,
                    GuiGraphics graphics, int x, int y, int blitOffset) {
                int amplifier = Math.max(1, Math.min(20, effect.getAmplifier() + 1));
                Minecraft minecraft = Minecraft.getInstance();
                // When no player exists, such as between worlds, the non-deity name is used.
                boolean deity = minecraft.player != null && AscensionState.isDeity(minecraft.player);
                Component name = Component
                        .translatable(deity ? "effect.divinity.divine_awakening" : "effect.divinity.ancient_awakening")
                        .append(" ")
                        .append(Component.literal(ROMAN_LEVELS[amplifier]));
                graphics.drawString(minecraft.font, name, x + 10, y + 6, 0xFFFFFF);
                graphics.drawString(minecraft.font, MobEffectUtil.formatDuration(effect, 1.0F, 20.0F), x + 10, y + 16,
                        0x7F7F7F);
                return true;
            }
        }, ModMobEffects.ANCIENT_AWAKENING.get());
    }
}
