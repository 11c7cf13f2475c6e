package com.welnorex.divinity.client;

import com.welnorex.divinity.amplification.AmplificationVisualState;
import com.welnorex.divinity.registry.ModMobEffects;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client effects of awakening exhaustion and of the awakened state:
 *
 * <ul>
 *   <li><b>Exhaustion</b> — a cold wash and closing vignette, heartbeat, camera sway, stumbles,
 *       shaking hands and damped mouse turning;
 *   <li><b>Collapse</b> — a blackout over the HUD that slowly fades;
 *   <li><b>Awakening</b> — a warm pulsing vignette, with a surge at onset.
 * </ul>
 *
 * <p>Severity keys off the Exhaustion effect's remaining duration. The screen-effect option scales the
 * overlays and camera motion; the FOV-effect option scales the FOV change.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientExhaustionFx {

    private static final ResourceLocation EXHAUSTION_VIGNETTE =
            ResourceLocation.fromNamespaceAndPath("divinity", "textures/misc/exhaustion_vignette.png");
    private static final ResourceLocation AWAKENING_VIGNETTE =
            ResourceLocation.fromNamespaceAndPath("divinity", "textures/misc/awakening_vignette.png");

    /** Full effect length in ticks (10 min); elapsed time is measured against it. */
    private static final int EFFECT_TOTAL_TICKS = 12000;
    /** Below this many remaining ticks the intensity fades out with the countdown. */
    private static final int CRISIS_TICKS = 600;

    /** Smoothed exhaustion intensity 0..1. The whole visual state eases against this. */
    private static float intensity;
    /** Stress 0..1: own-action triggers (sprint/jump/attack/hurt) adding on top of the base. */
    private static float strain;
    /** Collapse blackout 0..1, held briefly then decaying. */
    private static float blackout;
    private static int blackoutHold;
    /** 0..1 heartbeat pulse, decaying after each beat. */
    private static float beat;
    private static int beatTimer;
    /** Stumble window: ticks left of the current stumble; the shape ramps up then eases back. */
    private static int stumbleTicks;
    private static int stumbleLength = 1;
    private static float stumbleSide = 1.0F;
    private static int nextStumble = 400;
    private static boolean wasOnGround = true;
    private static int lastHurtTime;
    /** One hand shake per rendered frame. */
    private static boolean handShakenThisFrame;
    /** 0..1: the awakened state's warm glow. */
    private static float awakeningGlow;
    /** One-shot surge at Awakening onset, decaying fast. */
    private static float awakeningBurst;
    private static float awakeningBeat;
    private static int awakeningBeatTimer;

    private ClientExhaustionFx() {
    }

    /** The collapse beat: full blackout, full strain and heartbeat sounds. */
    static void onCollapse() {
        blackout = 1.0F;
        // The blackout holds fully for 14 ticks before the per-tick decay begins.
        blackoutHold = 14;
        strain = 1.0F;
        // The first heartbeat lands 4 ticks after the collapse.
        beatTimer = 4;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            minecraft.player.playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.6F, 1.9F);
            minecraft.player.playSound(SoundEvents.WARDEN_HEARTBEAT, 1.0F, 0.6F);
        }
    }

    /** Awakening started: the onset surge, clearing any blackout and strain. */
    static void onAwakeningStart() {
        awakeningBurst = 1.0F;
        blackout = 0.0F;
        strain = 0.0F;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) {
            // With no player or level, all visual state is cleared so nothing carries into the
            // next world. The stumble and beat countdowns are kept.
            reset();
            return;
        }
        // Paused freezes the state rather than resetting it.
        if (minecraft.isPaused()) {
            return;
        }

        // Visual phase 1 is the awakened glow, phase 2 is exhaustion.
        final int visual = AmplificationVisualState.get(player);
        final int phase = AmplificationVisualState.phase(visual);
        tickAwakening(player, phase == 1);

        MobEffectInstance effect = player.getEffect(ModMobEffects.AWAKENING_EXHAUSTION);
        // Visual phase 2 counts as exhausted even without the effect. Its severity is then that of
        // a fresh effect.
        boolean exhausted = phase == 2 || effect != null;
        if (!exhausted || !player.isAlive()) {
            // Outside exhaustion everything fades rather than snapping off. Intensity falls from 1
            // to 0 in 50 ticks.
            intensity = Math.max(0F, intensity - 0.02F);
            strain = Math.max(0F, strain - 0.05F);
            blackout = Math.max(0F, blackout - 0.05F);
            beat *= 0.8F;
            stumbleTicks = 0;
            return;
        }

        // A missing effect reads as a full 12000 ticks remaining, so elapsed is 0 and base is 1.
        int remaining = effect == null ? EFFECT_TOTAL_TICKS : Math.max(0, effect.getDuration());
        int elapsed = Math.max(0, EFFECT_TOTAL_TICKS - remaining);
        // Ramp: full for the first 20s, easing to 0.55 by 180s, then holding.
        float base;
        if (elapsed < 400) {
            base = 1.0F;
        } else if (elapsed < 3600) {
            // E.g. elapsed 2000 gives (2000 - 400) / 3200 = 0.5, so base = 0.775.
            base = Mth.lerp((elapsed - 400) / 3200F, 1.0F, 0.55F);
        } else {
            base = 0.55F;
        }
        if (remaining < CRISIS_TICKS) {
            // E.g. 300 ticks left halves the base. The floor of 0.15 holds until the effect ends.
            base = Math.max(0.15F, base * remaining / (float) CRISIS_TICKS);
        }
        // Rises gradually, drops straight to the target.
        intensity = intensity < base ? Math.min(base, intensity + 0.05F) : base;

        // Strain triggers from the player's own actions: sprinting, jumping, getting hurt.
        boolean moving = player.input.forwardImpulse > 0.1F;
        if (minecraft.options.keySprint.isDown() && moving) {
            strain += 0.012F;
        }
        // A jump is leaving the ground with upward speed above 0.15. wasOnGround must update after
        // this check.
        if (wasOnGround && !player.onGround() && player.getDeltaMovement().y > 0.15) {
            strain += 0.22F; // a jump
        }
        wasOnGround = player.onGround();
        // hurtTime counts down after a hit, so only a rise marks a new hit and each hit adds
        // strain once.
        if (player.hurtTime > 0 && player.hurtTime > lastHurtTime) {
            strain += 0.3F; // a fresh hit
        }
        lastHurtTime = player.hurtTime;
        // Strain bleeds 0.01 per tick. Forward sprinting adds 0.012, for a net gain of only 0.002
        // per tick.
        strain = Mth.clamp(strain - 0.01F, 0.0F, 1.0F);

        if (blackoutHold > 0) {
            blackoutHold--;
        } else {
            // At 0.955 per tick a full blackout drops below 0.01 in about 100 ticks.
            blackout *= 0.955F;
            if (blackout < 0.01F) blackout = 0.0F;
        }

        // Heartbeat: BPM rides the strain; the thump is audible only when deep in.
        beat *= 0.72F;
        if (--beatTimer <= 0) {
            float bpm = 52F + 58F * strain; // racing as strain rises
            // 1200 ticks per minute: strain 0 gives 52 bpm (one beat per 23 ticks), strain 1 gives
            // 110 bpm (11 ticks). Never faster than 8 ticks.
            beatTimer = Math.max(8, Math.round(1200F / bpm));
            beat = 1.0F;
            boolean audible = intensity >= 0.85F || strain > 0.25F || blackout > 0.2F;
            if (audible) {
                player.playSound(SoundEvents.WARDEN_HEARTBEAT, 0.18F + 0.35F * strain + 0.2F * blackout, 0.62F);
            }
        }

        // Stumble: periodic, visual and audible only. Interval shortens with intensity+strain.
        if (stumbleTicks > 0) {
            // The countdown to the next stumble pauses while a stumble plays.
            stumbleTicks--;
        } else if (--nextStumble <= 0) {
            stumbleLength = 16 + player.getRandom().nextInt(8);
            stumbleTicks = stumbleLength;
            stumbleSide = player.getRandom().nextBoolean() ? 1.0F : -1.0F;
            strain = Math.min(1.0F, strain + 0.2F);
            player.playSound(SoundEvents.PLAYER_SMALL_FALL, 0.5F, 0.55F);
            float pace = 0.45F + intensity * 0.75F + strain * 0.4F;
            // E.g. intensity 1 and strain 0 give pace 1.2, so the next stumble comes 217 to 516
            // ticks later.
            nextStumble = Math.round((260 + player.getRandom().nextInt(360)) / pace);
        }
    }

    private static void tickAwakening(LocalPlayer player, boolean awakened) {
        awakeningBurst *= 0.93F; // ~4s to fully decay
        if (!awakened) {
            awakeningGlow = Math.max(0F, awakeningGlow - 0.05F);
            awakeningBeat *= 0.75F;
            return;
        }
        awakeningGlow = Math.min(1.0F, awakeningGlow + 0.05F);
        awakeningBeat *= 0.75F;
        if (--awakeningBeatTimer <= 0) {
            awakeningBeatTimer = 18; // a slow, warm beat
            awakeningBeat = 1.0F;
        }
    }

    private static void reset() {
        intensity = 0F;
        strain = 0F;
        blackout = 0F;
        blackoutHold = 0;
        beat = 0F;
        stumbleTicks = 0;
        awakeningGlow = 0F;
        awakeningBurst = 0F;
        awakeningBeat = 0F;
    }

    /** Strain from your own swings. */
    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        // Swings add strain only while exhaustion is showing.
        if (intensity > 0F && event.isAttack()) {
            strain = Math.min(1.0F, strain + 0.1F);
        }
    }

    /** Stumble shape 0→1→0 over the stumble window, sampled with the partial tick. */
    private static float stumble(float partialTick) {
        if (stumbleTicks <= 0) return 0F;
        // E.g. length 20: t runs 0 to 1 as the ticks run out. The shape peaks at t = 0.25, about 5
        // ticks in, then eases back.
        float t = 1.0F - (stumbleTicks - partialTick) / stumbleLength;
        return t < 0.25F ? t / 0.25F : 1.0F - (t - 0.25F) / 0.75F;
    }

    private static float distortion() {
        return Minecraft.getInstance().options.screenEffectScale().get().floatValue();
    }

    // ---- The veil: vignette + wash, drawn before the HUD ----

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Pre event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return;
        // With the GUI hidden only a live blackout still draws.
        if (minecraft.options.hideGui && blackout <= 0F) return;

        GuiGraphics graphics = event.getGuiGraphics();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        int w = graphics.guiWidth();
        int h = graphics.guiHeight();

        // Warm awakening glow, independent of exhaustion.
        float dist = 0.35F + 0.65F * distortion();
        if (awakeningGlow > 0.01F || awakeningBurst > 0.01F) {
            float glow = 0.10F + 0.10F * awakeningBeat;
            float a = glow * awakeningGlow + 0.5F * awakeningBurst;
            // Amber tint, drawn additively.
            drawVignette(graphics, AWAKENING_VIGNETTE, w, h, 1.0F, 0.42F, 0.16F,
                    Mth.clamp(a * dist, 0F, 1F), true);
        }

        if (intensity <= 0F) return;
        float s = stumble(partial);

        // A cold, dark wash over the whole screen.
        float wash = 0.08F + 0.10F * intensity + 0.06F * strain;
        // Alpha sits in the top byte over a fixed dark color; e.g. wash 0.24 at full option gives
        // alpha 61.
        graphics.fill(0, 0, w, h, ((int) (Mth.clamp(wash * dist, 0F, 1F) * 255F) << 24) | 0x16181F);

        // The vignette: the world closing from the edges, strongest during a stumble. Alpha-blended.
        float dark = 0.40F + 0.30F * intensity
                + 0.20F * strain
                + 0.18F * beat * (0.4F + strain)
                + 0.35F * s;
        drawVignette(graphics, EXHAUSTION_VIGNETTE, w, h, 1.0F, 1.0F, 1.0F, Mth.clamp(dark, 0F, 1F), false);
    }

    /** Collapse blackout over the HUD. */
    @SubscribeEvent
    public static void onRenderGuiPost(RenderGuiEvent.Post event) {
        if (blackout <= 0F) return;
        GuiGraphics graphics = event.getGuiGraphics();
        graphics.pose().pushPose();
        // Pushed forward in z so the blackout covers HUD elements drawn before it.
        graphics.pose().translate(0.0F, 0.0F, 500.0F); // above the rest of the HUD
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(),
                ((int) (Mth.clamp(blackout, 0F, 1F) * 245F) << 24));
        graphics.pose().popPose();
    }

    @SubscribeEvent
    public static void onRenderFrame(RenderFrameEvent.Pre event) {
        // RenderHandEvent fires once per hand. The flag limits the shake to the first call each
        // frame.
        handShakenThisFrame = false; // re-arm the shake for the upcoming frame
    }

    private static void drawVignette(GuiGraphics graphics, ResourceLocation tex, int w, int h,
                                     float r, float g, float b, float a, boolean additive) {
        // Near-invisible alpha skips the draw and all the state changes.
        if (a <= 0.003F) return;
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        if (additive) {
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        } else {
            RenderSystem.defaultBlendFunc();
        }
        graphics.setColor(r, g, b, a);
        graphics.blit(tex, 0, 0, -90, 0.0F, 0.0F, w, h, w, h);
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        // Restores the default blend, color and depth state so later HUD drawing is unaffected.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    // ---- The camera ----

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (intensity <= 0F && awakeningBurst <= 0.01F) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;
        float dist = distortion();
        double t = minecraft.level.getGameTime() + event.getPartialTick();
        float pt = (float) event.getPartialTick();
        float s = stumble(pt);

        float sway = intensity * (0.6F + 0.6F * strain);
        // Roll, pitch and yaw here are in degrees, added to the camera's own angles and scaled by
        // the screen-effect option.
        float roll = (float) (Math.sin(t * 0.031) * 1.5 + Math.sin(t * 0.077 + 1.3) * 0.5) * sway
                + stumbleSide * 4.0F * s;
        float pitch = (float) Math.sin(t * 0.043) * 0.8F * sway
                + beat * 0.9F * (0.3F + strain) * intensity // a sagging pull on the beat
                + 6.0F * s // a stumble dips the world
                + 3.0F * blackout;
        float yaw = (float) Math.sin(t * 0.027 + 0.7) * 0.6F * sway;

        event.setRoll(event.getRoll() + roll * dist);
        event.setPitch(event.getPitch() + pitch * dist);
        event.setYaw(event.getYaw() + yaw * dist);
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        if (intensity <= 0F && awakeningBurst <= 0.01F) return;
        float dist = Minecraft.getInstance().options.fovEffectScale().get().floatValue();
        float s = stumble((float) event.getPartialTick());
        double k = 0.05 * intensity + 0.05 * strain + 0.06 * s + 0.05 * blackout;
        // The awakening surge widens the view against the exhaustion squeeze.
        k -= 0.10 * awakeningBurst;
        // E.g. intensity 1 with everything else 0 narrows the FOV by 5%. A full awakening surge
        // alone widens it by 10%.
        event.setFOV(event.getFOV() * (1.0 - k * dist));
    }

    /** Trembling, sagging hands while exhausted, applied once per frame. */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        // The flag is set before the level check, so a frame without a level also spends its one
        // shake.
        if (intensity <= 0F || handShakenThisFrame) return;
        handShakenThisFrame = true;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;
        double t = minecraft.level.getGameTime() + event.getPartialTick();

        float shake = 0.004F + 0.01F * strain + 0.004F * intensity;
        float s = stumble(event.getPartialTick());
        PoseStack pose = event.getPoseStack();
        pose.translate((float) Math.sin(t * 1.9) * shake,
                -0.07F * intensity - 0.06F * strain - 0.12F * s
                        + (float) Math.sin(t * 2.7 + 0.4) * shake,
                0.0F);
        pose.mulPose(Axis.ZP.rotationDegrees((float) Math.sin(t * 1.3) * 1.8F * (shake * 60.0F)));
    }

    /**
     * Damped turning: exhaustion feels like effort, not paralysis — the sensitivity never drops below
     * 35%. Skipped while the awakening wheel is open.
     */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGH)
    public static void onPlayerTurn(CalculatePlayerTurnEvent event) {
        if (intensity <= 0F || ClientAwakeningWheel.isOpen()) return;
        double factor = 1.0 - 0.16 * intensity - 0.10 * strain - 0.25 * blackout;
        // E.g. intensity 1 and strain 0 leave 84% of the sensitivity. Intensity, strain and
        // blackout all at 1 leave 49%.
        event.setMouseSensitivity(event.getMouseSensitivity() * Math.max(0.35, factor));
    }

}
