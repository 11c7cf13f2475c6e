package com.welnorex.divinity.miracle;

import com.welnorex.divinity.mixin.CreativeModeTabAccessor;
import com.mojang.logging.LogUtils;

import java.lang.ref.WeakReference;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackLinkedSet;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * The Palette of Creation's range: everything the creative inventory's category tabs would show,
 * modded additions included, except the operator blocks tab. Built on first use and cached per
 * server instance; data reloads drop it and the next server tick rebuilds it.
 */
@EventBusSubscriber(modid = "divinity")
public final class CreativeContents {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Held weakly, so the cache doesn't keep a stopped server alive. A new server instance, such
     * as a reopened world, fails the identity check and triggers a rebuild.
     */
    private static WeakReference<MinecraftServer> builtFor = new WeakReference<>(null);
    /**
     * Read and written only inside synchronized methods, under the class lock.
     */
    private static Set<ItemStack> contents;
    /** Set by tag reloads: a rebuild is pending and the next server tick does it. */
    private static volatile boolean stale;

    private CreativeContents() {}

    /** Whether the palette may copy this — matched by item and components, not by count. */
    public static synchronized boolean contains(MinecraftServer server, ItemStack stack) {
        // An empty stack is never in the palette.
        if (server == null || stack.isEmpty()) return false;
        ensure(server);
        return contents.contains(stack);
    }

    private static synchronized void ensure(MinecraftServer server) {
        // Compares by reference: only the very server the set was built for reuses it.
        if (contents != null && builtFor.get() == server) return;
        long start = System.nanoTime();
        contents = build(server);
        builtFor = new WeakReference<>(server);
        LOGGER.info(
                "Divinity: the Palette of Creation holds {} things (the creative inventory, read in {} ms)",
                contents.size(),
                (System.nanoTime() - start) / 1_000_000L);
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Any pending rebuild is covered by this build.
        stale = false;
        ensure(event.getServer());
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // clear first, so a tag update that lands mid-build schedules the next rebuild
        if (stale) {
            stale = false;
            ensure(event.getServer());
        }
    }

    private static Set<ItemStack> build(MinecraftServer server) {
        // Keyed by item and components only, so stacks that differ just in count count once.
        Set<ItemStack> all = ItemStackLinkedSet.createTypeAndComponentsSet();
        FeatureFlagSet features = server.getWorldData().enabledFeatures();
        CreativeModeTab.ItemDisplayParameters parameters =
                new CreativeModeTab.ItemDisplayParameters(features, false, server.registryAccess());
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            ResourceKey<CreativeModeTab> key =
                    BuiltInRegistries.CREATIVE_MODE_TAB.getResourceKey(tab).orElse(null);
            // category tabs only, and not the operator blocks tab
            if (tab.getType() != CreativeModeTab.Type.CATEGORY
                    || key == null
                    || key.equals(CreativeModeTabs.OP_BLOCKS)) continue;
            var generator = ((CreativeModeTabAccessor) tab).divinity$generator();
            CreativeModeTab.Output into = (stack, visibility) -> {
                // Items whose feature flags are off in this world are skipped.
                if (!stack.isEmpty() && stack.isItemEnabled(features)) {
                    all.add(stack.copyWithCount(1)); // one of each
                }
            };
            try {
                // with the loader's tab event, so additions from other mods count too
                EventHooks.onCreativeModeTabBuildContents(tab, key, generator, parameters, into);
            } catch (Throwable e) {
                // fall back to the tab's own generator
                LOGGER.warn("Divinity: the Palette of Creation could not read every addition to the creative tab {}: {}", key.location(), e.toString());
                try {
                    generator.accept(parameters, into);
                } catch (Throwable again) {
                    LOGGER.warn("Divinity: the Palette of Creation could not read the creative tab {}: {}", key.location(), again.toString());
                }
            }
        }
        return all;
    }

    /** Server data reloads drop the cache; the next server tick rebuilds it. */
    @SubscribeEvent
    public static void onTagsUpdated(TagsUpdatedEvent event) {
        // Only server-side data loads drop the cache; other tag updates leave it.
        if (event.getUpdateCause() == TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD) {
            forget();
            // forget waits for any build in progress, so the rebuild flagged here always follows
            // it.
            stale = true;
        }
    }

    /** Drops the cache and any pending rebuild once the server has stopped. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // A later server, on any thread, then starts from an empty cache.
        forget();
        stale = false;
    }

    private static synchronized void forget() {
        contents = null;
        builtFor = new WeakReference<>(null);
    }
}
