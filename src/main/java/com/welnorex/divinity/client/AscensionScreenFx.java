package com.welnorex.divinity.client;

import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.block.entity.DivineAltarBlockEntity;
import com.welnorex.divinity.ritual.altar.AltarPhases;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * The whole-screen wash of an ascension.
 *
 * <p>Two sources, the strongest of which wins:</p>
 * <ul>
 *   <li><b>The charge.</b> While the player's own ascension altar is charging, the screen washes
 *       toward the target stage's colour as the revelation rises.</li>
 *   <li><b>The unmasking.</b> After an ascension altar completes, nearby players see a wash that
 *       fades over {@link #DAZZLE_TICKS} and weakens with distance up to
 *       {@link #DAZZLE_DISTANCE}.</li>
 * </ul>
 *
 * <p>With hide-lightning-flash enabled the wash is quartered rather than removed.</p>
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class AscensionScreenFx {

    private AscensionScreenFx() {}

    /** Ticks the wash takes to fade after an ascension completes. */
    private static final double DAZZLE_TICKS = 36.0;

    /** Beyond this distance from the altar a completed ascension casts no wash. */
    private static final double DAZZLE_DISTANCE = 64.0;

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) return;

        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Partial tick is included so the fade moves smoothly between game ticks.
        double now = mc.level.getGameTime() + pt;

        // The strongest claim wins.
        float alpha = 0;
        AscensionStage stage = AscensionStage.MORTAL;

        for (DivineAltarBlockEntity altar : AltarSky.altars()) {
            // Altars in other levels are ignored.
            if (altar.getLevel() != mc.level) continue;

            // The charge: this player's own rite, swelling to the blessing.
            if (altar.isSealed() && altar.getPhase() == DivineAltarBlockEntity.Phase.CHARGING
                    && player.getUUID().equals(altar.getAscendant())) {
                float p = AltarPhases.revelation(altar.progress(pt));
                // The charge wash grows with the square of the revelation: p = 0.5 gives 0.18, and
                // p = 1 gives the peak of 0.72.
                float charge = 0.72F * p * p;
                if (charge > alpha) {
                    alpha = charge;
                    stage = AscensionFormation.targetOf(altar.getRitualId());
                }
                // This player's charging altar is never also tested as a completed one.
                continue;
            }

            // The unmasking: an altar that completed an ascension, fading with time and distance.
            if (altar.isSealed() || !"ascension".equals(altar.getCompletedOutcome())) continue;
            double since = now - altar.getCompletedAt();
            double distance = player.position().distanceTo(Vec3.atCenterOf(altar.getBlockPos()));
            // since < 0 covers a completion time still ahead of this client's clock.
            if (since < 0 || since >= DAZZLE_TICKS || distance >= DAZZLE_DISTANCE) continue;
            float decay = (float) (1.0 - since / DAZZLE_TICKS);
            float near = (float) Mth.clamp(1.0 - distance / DAZZLE_DISTANCE, 0.0, 1.0);
            // Standing on the altar at completion gives 0.8; at the 64-block edge it gives 0.28.
            // Halfway through the fade (18 ticks) both are quartered.
            float residual = 0.8F * decay * decay * (0.35F + 0.65F * near);
            if (residual > alpha) {
                alpha = residual;
                stage = AscensionFormation.targetOf(altar.getCompletedRitual());
            }
        }

        // Covers both no claim at all and a claim too faint to see.
        if (alpha <= 0.01F) return;

        // Hide-lightning-flash quarters the wash rather than removing it.
        if (mc.options.hideLightningFlash().get()) alpha *= 0.25F;

        // The winning stage's theme, blended mostly toward white; plain white when there is none.
        DivineFxGeo.Rgba colour = stage == AscensionStage.MORTAL ? AscensionSpectacle.WHITE
                : AscensionSpectacle.theme(stage).mix(AscensionSpectacle.WHITE, 0.7F);

        var g = event.getGuiGraphics();
        // With alpha at 1, 255 shifted into the top byte makes the int negative, which is still
        // the intended ARGB value.
        int argb = ((int) (Mth.clamp(alpha, 0.0F, 1.0F) * 255) << 24)
                | ((int) (colour.r() * 255) << 16)
                | ((int) (colour.g() * 255) << 8)
                | (int) (colour.b() * 255);
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), argb);
    }
}
