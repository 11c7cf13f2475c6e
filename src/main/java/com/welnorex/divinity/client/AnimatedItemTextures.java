package com.welnorex.divinity.client;

import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.slf4j.Logger;

/**
 * Marks this mod's animated sprites as active on every client tick, so that Sodium or Embeddium
 * keeps animating them. Without either renderer installed this does nothing.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class AnimatedItemTextures {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Every texture of ours that animates. Block textures live in the same atlas as items, so this
     * covers both.
     */
    private static final ResourceLocation[] SPRITES = {
            ResourceLocation.fromNamespaceAndPath("divinity", "item/amplification_gem"),
            ResourceLocation.fromNamespaceAndPath("divinity", "item/ancient_dust"),
            ResourceLocation.fromNamespaceAndPath("divinity", "item/ancient_fragment"),
            ResourceLocation.fromNamespaceAndPath("divinity", "item/divine_enchanted_book"),
            ResourceLocation.fromNamespaceAndPath("divinity", "item/divine_stardust"),
            ResourceLocation.fromNamespaceAndPath("divinity", "item/divine_star_part"),
            ResourceLocation.fromNamespaceAndPath("divinity", "item/divine_star"),
            ResourceLocation.fromNamespaceAndPath("divinity", "item/divine_gem"),
            ResourceLocation.fromNamespaceAndPath("divinity", "item/void_gem"),
            ResourceLocation.fromNamespaceAndPath("divinity", "item/light_gem"),
            ResourceLocation.fromNamespaceAndPath("divinity", "block/netherstar_block"),
            ResourceLocation.fromNamespaceAndPath("divinity", "block/dense_netherstar_block"),
            ResourceLocation.fromNamespaceAndPath("divinity", "block/divine_star_block"),
            ResourceLocation.fromNamespaceAndPath("divinity", "block/divine_gem_block"),
    };

    /**
     * Set before the lookup and never cleared, so the lookup runs at most once per session,
     * whether it succeeds or fails.
     */
    private static boolean resolved;
    /**
     * Takes a single TextureAtlasSprite and returns void. It is null when no renderer was found or
     * after a failed call.
     */
    private static MethodHandle markActive;

    private AnimatedItemTextures() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Pre event) {
        var mark = marker();
        var minecraft = Minecraft.getInstance();

        if (mark != null && minecraft.level != null) {
            var atlas = minecraft.getTextureAtlas(InventoryMenu.BLOCK_ATLAS);

            try {
                for (var id : SPRITES) {
                    // The Sodium handle is already bound to its INSTANCE, so both renderers'
                    // handles are called the same way.
                    mark.invoke(atlas.apply(id));
                }
            } catch (Throwable failure) {
                LOGGER.warn("Divinity: could not keep item textures animated with Sodium/Embeddium", failure);
                // Since resolved stays true, clearing the handle stops all further marking for the
                // session instead of logging this warning every tick.
                markActive = null;
            }
        }
    }

    /**
     * Looks up {@code markSpriteActive} from Sodium's API, or failing that from Embeddium's.
     *
     * @return the marker bound to the loaded renderer, or null if neither is loaded or the call
     *     fails to bind
     */
    private static MethodHandle marker() {
        if (resolved) {
            return markActive;
        }
        resolved = true;

        // resolved only once; the result, found or not, is cached
        var loader = AnimatedItemTextures.class.getClassLoader();
        // Both APIs are looked up with this one signature.
        var type = MethodType.methodType(void.class, TextureAtlasSprite.class);

        try {
            var api = Class.forName("net.caffeinemc.mods.sodium.api.texture.SpriteUtil", true, loader);
            // Sodium exposes an instance method on a static INSTANCE field. Binding it here gives
            // the same call shape as Embeddium's static method.
            var instance = api.getField("INSTANCE").get(null);
            markActive = MethodHandles.publicLookup()
                    .findVirtual(api, "markSpriteActive", type)
                    .bindTo(instance);
            return markActive;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException noSodium) {
            try {
                var api = Class.forName("org.embeddedt.embeddium.api.render.texture.SpriteUtil", true, loader);
                // Reached only when any Sodium step throws. Embeddium's method is static, so no
                // receiver is bound.
                markActive = MethodHandles.publicLookup().findStatic(api, "markSpriteActive", type);
            } catch (ReflectiveOperationException | LinkageError | RuntimeException plainMinecraft) {
                markActive = null;
            }
            return markActive;
        }
    }
}
