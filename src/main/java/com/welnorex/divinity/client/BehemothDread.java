package com.welnorex.divinity.client;

import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.registry.ModSounds;
import com.welnorex.divinity.worldgen.AbyssDimensions;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;

/**
 * The Behemoth on its client: its nearness, or the echo of a cry. One dread level
 * rises with whichever of those is larger, and everything the player sees of it
 * follows that level. Deities, spectators and the dead feel none of it.
 *
 * <ul>
 *   <li>a vignette that pulses with each heartbeat;</li>
 *   <li>a subtle hand tremor;</li>
 *   <li>a heartbeat (the {@code behemoth_heartbeat} sound), quicker and louder
 *       as the dread grows.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class BehemothDread {

    private static final ResourceLocation VIGNETTE =
            ResourceLocation.fromNamespaceAndPath("divinity", "textures/misc/exhaustion_vignette.png");

    /** How far the uneasiness reaches, and how near before it peaks. */
    private static final double NEAR = 1000.0;

    /**
     * Within CLOSE, nearness asks for NEAR_MOST. Beyond it, the dread falls linearly to FELT at
     * NEAR, then drops to none. At 625 blocks, k is 0.5, giving 0.22.
     */
    private static final double CLOSE = 250.0;

    /** The most dread the Behemoth's nearness alone can bring. */
    private static final float NEAR_MOST = 0.32f;

    /** A Deep Cry: full dread inside this range, fading to nothing at the far one. */
    private static final double CRY_WHOLE = 2_000.0;

    private static final double CRY_FAR = 20_000.0;

    /** The least dread a cry within range still brings. */
    private static final float CRY_LEAST = 0.30f;

    /** A cry fades over this many ticks after it stops. */
    private static final long FADES = 100;

    /** Below this the dread is too little to beat or show. */
    private static final float FELT = 0.12f;

    /** The dread of the last cry heard. */
    private static float cryDread;

    /** The world-tick the current cry rose at, or {@code Long.MIN_VALUE} if none. */
    private static long cryFrom = Long.MIN_VALUE;

    /**
     * Held weakly so a level the player has left can still be freed. The cry counts only while
     * this same level is current.
     */
    private static WeakReference<ClientLevel> cryIn = new WeakReference<>(null);

    /** Current dread, 0 quiet to 1. */
    private static float dread;

    /** Ticks until the next heartbeat. */
    private static int nextBeat;

    /** The redness of the last beat, still fading. */
    private static float beat;

    /**
     * The pose we last nudged. A pose is nudged at most once, so its translation
     * can never build up.
     */
    private static PoseStack.Pose trembled;

    private BehemothDread() {
    }

    /** A cry was heard at distance {@code d}, rising at world-tick {@code voiceAt}. */
    static void cried(ClientLevel level, long voiceAt, double d) {
        // Beyond the far range a cry brings nothing; inside it brings at least CRY_LEAST.
        double k = d <= CRY_WHOLE ? 1.0 : 1.0 - (d - CRY_WHOLE) / (CRY_FAR - CRY_WHOLE);
        // k goes negative only past CRY_FAR, which returns here. The Math.max below also guards
        // it.
        if (d > CRY_FAR) {
            return;
        }
        // A newer cry replaces the older one, even if it is weaker. At 11,000 blocks, k is 0.5, so
        // 0.30 + 0.70 × 0.5^0.8 ≈ 0.70.
        cryDread = (float) (CRY_LEAST + (1.0f - CRY_LEAST) * Math.pow(Math.max(0.0, k), 0.8));
        cryFrom = voiceAt;
        cryIn = new WeakReference<>(level);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // While paused, dread, beat and the countdown all hold still.
        if (minecraft.isPaused()) {
            return;
        }

        float wanted = wanted(minecraft);
        // No fade here: everything stops at once.
        if (wanted < 0.0f) {
            dread = beat = 0.0f;
            nextBeat = 0;
            return;
        }

        // Quick to rise, slow to fall.
        dread += (wanted - dread) * (wanted > dread ? 0.15f : 0.03f);
        // Without this snap, the slow 3% fall would approach zero and never reach it.
        if (dread < 0.005f) {
            dread = 0.0f;
        }

        // A beat fades from 1 to 0 in about nine ticks.
        beat = Math.max(0.0f, beat - FELT);
        if (dread < FELT) {
            // Zero makes the first beat sound on the very tick the dread reaches FELT.
            nextBeat = 0;
            return;
        }
        if (--nextBeat <= 0) {
            // k maps dread FELT..1 onto 0..1. Beats come every 34 ticks at the low end and every
            // 13 at the top. At dread 0.32, k ≈ 0.23, so a beat every 29 ticks.
            float k = (dread - FELT) / (1.0f - FELT);
            nextBeat = Math.round(Mth.lerp(k, 34.0f, 13.0f));
            beat = 1.0f;
            // Not null here, because wanted() returns -1 whenever there is no player.
            LocalPlayer player = minecraft.player;
            minecraft.getSoundManager().play(new SimpleSoundInstance(ModSounds.BEHEMOTH_HEARTBEAT.get(),
                    SoundSource.PLAYERS, 0.14f + 0.32f * k, 0.95f + 0.10f * k,
                    SoundInstance.createUnseededRandom(), player.getX(), player.getEyeY(), player.getZ()));
        }
    }

    /**
     * The dread asked for by the Behemoth's nearness and by the last cry heard,
     * the larger of the two; -1 when none should be felt at all.
     */
    private static float wanted(Minecraft minecraft) {
        ClientLevel level = minecraft.level;
        LocalPlayer player = minecraft.player;
        if (level == null || player == null || player.isSpectator() || player.isDeadOrDying()
                || AscensionState.isDeity(player)) {
            // The cry is dropped so that it cannot resume after respawning or leaving spectator.
            cryDread = 0.0f;
            cryFrom = Long.MIN_VALUE;
            return -1.0f;
        }

        float scream = 0.0f;
        if (cryIn.get() == level && cryFrom != Long.MIN_VALUE) {
            long since = level.getGameTime() - cryFrom;
            // Full strength for 250 ticks, then a linear fade over FADES ticks. With since = 300,
            // the cry gives half of cryDread. A negative since ends the cry.
            long held = 250L;
            if (since < 0 || since > held + FADES) {
                cryFrom = Long.MIN_VALUE;
            } else {
                scream = since <= held ? cryDread : cryDread * (1.0f - (since - held) / (float) FADES);
            }
        }

        float wanted = scream;
        // Nearness counts only while the Behemoth's position is known and it shares the player's
        // layer.
        if (BehemothClient.known(level) && AbyssDimensions.sameLayer(level, player.getY(), BehemothClient.y())) {
            double dx = player.getX() - BehemothClient.x();
            double dz = player.getZ() - BehemothClient.z();
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d < NEAR) {
                // Close: full. Farther: fading out toward NEAR.
                double k = d <= CLOSE ? 1.0 : 1.0 - (d - CLOSE) / (NEAR - CLOSE);
                wanted = Math.max(scream, FELT + (NEAR_MOST - FELT) * (float) k);
            }
        }
        return wanted;
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Pre event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (dread < FELT || minecraft.options.hideGui || minecraft.player == null) {
            return;
        }
        float k = (dread - FELT) / (1.0f - FELT);
        // Capped at 0.3 before the screen-effect setting. A setting of zero still leaves 35%. At k
        // = 1 and beat = 1, alpha is 0.26.
        float alpha = Mth.clamp((NEAR_MOST * 0.25f + 0.14f * beat) * k + 0.04f * k, 0.0f, 0.3f)
                * (0.35f + 0.65f * minecraft.options.screenEffectScale().get().floatValue());
        if (alpha <= 0.003f) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();

        // Every state changed here is set back after the blit, and the colour is reset to white.
        // Later GUI drawing depends on that.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.setColor(1.0f, 1.0f, 1.0f, alpha);
        // The texture size is given as the screen size, so the vignette stretches to fill the
        // screen.
        graphics.blit(VIGNETTE, 0, 0, -90, 0.0f, 0.0f, width, height, width, height);
        graphics.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (dread < FELT || minecraft.level == null) {
            return;
        }
        // Nudge a pose only once, or the translation would keep growing.
        PoseStack poseStack = event.getPoseStack();
        if (poseStack.last() == trembled) {
            return;
        }
        float k = (dread - FELT) / (1.0f - FELT);
        // The partial tick keeps the tremor smooth between ticks.
        double time = minecraft.level.getGameTime() + event.getPartialTick();
        float tremble = (0.0025f + 0.0060f * k + 0.0030f * beat * k)
                * (0.35f + 0.65f * minecraft.options.screenEffectScale().get().floatValue());
        // Two sines at unrelated rates keep the tremor from looking regular. Each axis moves at
        // most ±tremble.
        float x = (float) (Math.sin(time * 2.3) * 0.6 + Math.sin(time * 5.1 + 1.1) * 0.4) * tremble;
        float y = (float) (Math.sin(time * 2.9 + 0.4) * 0.6 + Math.sin(time * 6.3) * 0.4) * tremble;
        poseStack.translate(x, y, 0.0f);
        trembled = poseStack.last();
    }
}
