package com.welnorex.divinity.client;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Render types owned by this mod: copies of vanilla types, cached per source
 * type and routed through {@link ShaderPackFx}.
 */
public final class DivinityRenderTypes {

    private static final java.util.Map<RenderType, RenderType> OWN = new java.util.HashMap<>();
    private static final java.util.Map<ResourceLocation, RenderType> EYES = new java.util.HashMap<>();
    private static final java.util.Map<ResourceLocation, RenderType> EMISSIVE = new java.util.HashMap<>();

    private DivinityRenderTypes() {
    }

    /**
     * Returns this mod's cached copy of {@code type}, creating it on first use.
     */
    private static RenderType own(final RenderType type, final boolean opaque) {
        // Keyed by source type only. Whichever `opaque` value arrives first decides overlay or
        // effect for that type from then on.
        synchronized (OWN) {
            final var mine = OWN.get(type);
            if (mine != null) return mine;
            final var copy = copy(type, opaque);
            OWN.put(type, copy);
            return copy;
        }
    }

    //Copies reuse the original type's format, mode and setup/clear state under
    // a name of their own, then pass through ShaderPackFx as an overlay or an
    // effect.
    private static RenderType copy(final RenderType type, final boolean opaque) {
        // The name is "divinity_" followed by the source type's string form.
        final var mine = new RenderType("divinity_" + type, type.format(),
                type.mode(), type.bufferSize(), type.affectsCrumbling(), type.sortOnUpload(),
                ((net.minecraft.client.renderer.RenderStateShard) (Object) type)::setupRenderState,
                ((net.minecraft.client.renderer.RenderStateShard) (Object) type)::clearRenderState) {
        };
        return opaque ? ShaderPackFx.overlay(mine) : ShaderPackFx.effect(mine);
    }

    /**
     * The dragon rays, as this mod's own copy; {@link #raysDepth} is the
     * copy of their depth pass.
     */
    public static RenderType rays() {
        return own(RenderType.dragonRays(), false);
    }

    public static RenderType raysDepth() {
        return own(RenderType.dragonRaysDepth(), false);
    }

    /**
     * The vanilla end portal render type, as this mod's own copy.
     */
    public static RenderType endPortal() {
        return own(RenderType.endPortal(), false);
    }

    /**
     * Translucent emissive entity rendering of {@code texture}, cached per texture.
     */
    public static RenderType emissive(final ResourceLocation texture) {
        synchronized (EMISSIVE) {
            // `own` locks OWN while EMISSIVE is held, so the lock order is EMISSIVE then OWN.
            // `own` never takes EMISSIVE or EYES, so no lock cycle arises.
            return EMISSIVE.computeIfAbsent(texture,
                    name -> own(RenderType.entityTranslucentEmissive(name), true));
        }
    }

    /**
     * Vanilla's glowing eyes render type for {@code texture}, cached per texture.
     */
    public static RenderType eyes(final ResourceLocation texture) {
        synchronized (EYES) {
            return EYES.computeIfAbsent(texture,
                    name -> own(RenderType.eyes(name), true));
        }
    }

    /**
     * Always passes opaque = true, so a type not already cached becomes a ShaderPackFx overlay.
     */
    public static RenderType glowOf(final RenderType item) {
        return own(item, true);
    }

    /**
     * A copy of vanilla's {@code energySwirl} for the given texture offsets.
     * Not cached: every call builds a new copy.
     */
    public static RenderType energySwirl(final ResourceLocation texture, final float u, final float v) {
        final var stock = RenderType.energySwirl(texture, u, v);
        return copy(stock, true);
    }
}
