/*
 * Registers five menu types, each built through IMenuTypeExtension.create. On the client, each
 * menu is constructed from a window id, the player's inventory and a data buffer that the server
 * sends when the menu opens. The constructors are passed as factories, so each must accept those
 * three arguments, and the palette entry wraps a two-argument constructor in a lambda instead.
 */
package com.welnorex.divinity.registry;

import com.welnorex.divinity.amplification.AmplificationAmuletMenu;
import com.welnorex.divinity.menu.CelestialPylonMenu;
import com.welnorex.divinity.menu.DivineAltarPillarMenu;
import com.welnorex.divinity.menu.DivineEnchantingTableMenu;
import com.welnorex.divinity.menu.PaletteMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModMenus {

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "divinity");

    /**
     * The holder's type parameter fixes which menu class this type creates, so code opening the
     * amulet menu gets an AmplificationAmuletMenu back.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<AmplificationAmuletMenu>> AMPLIFICATION_AMULET =
            MENUS.register("amplification_amulet",
                    () -> IMenuTypeExtension.create(AmplificationAmuletMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<DivineEnchantingTableMenu>> DIVINE_ENCHANTING_TABLE =
            MENUS.register("divine_enchanting_table",
                    () -> IMenuTypeExtension.create(DivineEnchantingTableMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<CelestialPylonMenu>> CELESTIAL_PYLON =
            MENUS.register("celestial_pylon",
                    () -> IMenuTypeExtension.create(CelestialPylonMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<DivineAltarPillarMenu>> DIVINE_ALTAR_PILLAR =
            MENUS.register("divine_altar_pillar",
                    () -> IMenuTypeExtension.create(DivineAltarPillarMenu::new));

    // The extra data is ignored; the palette menu is built from the window id and inventory only.
    public static final DeferredHolder<MenuType<?>, MenuType<PaletteMenu>> CREATION_PALETTE =
            MENUS.register("creation_palette",
                    () -> IMenuTypeExtension.create((id, inv, data) -> new PaletteMenu(id, inv)));

    private ModMenus() {}

    /**
     * Until this hands MENUS to the mod event bus and registration fires, the holders above stay
     * unbound.
     */
    public static void register(IEventBus modEventBus) {
        MENUS.register(modEventBus);
    }
}
