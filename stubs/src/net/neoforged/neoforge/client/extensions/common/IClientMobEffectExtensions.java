// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.world.effect.MobEffectInstance;

public interface IClientMobEffectExtensions {
    default boolean renderInventoryText(MobEffectInstance instance, EffectRenderingInventoryScreen<?> screen,
                                        GuiGraphics guiGraphics, int x, int y, int blitOffset) {
        return false;
    }
}
