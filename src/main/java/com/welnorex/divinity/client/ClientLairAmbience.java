package com.welnorex.divinity.client;

import com.welnorex.divinity.block.AbyssalHeartBlock;
import com.welnorex.divinity.block.entity.AbyssalHeartBlockEntity;
import com.welnorex.divinity.block.entity.AstralReceptacleBlockEntity;
import com.welnorex.divinity.worldgen.AbyssDimensions;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Vector3f;

/**
 * Client presentation of being near an Abyssal Heart, and of the sanctum around an
 * Astral Receptacle in the Abyss.
 *
 * <p>The Lair is proximity-driven: the strongest nearby Heart ramps the ambience in
 * over distance, and dormant Hearts count for less. What it makes:</p>
 * <ul>
 *   <li>dark and teal motes and sculk souls around the player;</li>
 *   <li>sculk charge pops at the feet as each beat starts;</li>
 *   <li>rare one-shot sounds — warden grumbles, sculk clicks, cave ambience, a distant shriek;</li>
 *   <li>fog pulled toward a teal-black, the far plane drawn in with every beat;</li>
 *   <li>a slight narrowing of the field of view on each beat;</li>
 *   <li>a vignette whose darkness rides the same pulse.</li>
 * </ul>
 * <p>The Astral Sanctum is quieter: starlight motes drifting down, sparse amethyst chimes
 * around the viewer, and a violet-dark fog colour — stronger when the receptacle holds
 * its blade. The sanctum damps the Lair where both are present.</p>
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientLairAmbience {
    private ClientLairAmbience() {
    }

    private static final ResourceLocation VIGNETTE = ResourceLocation.withDefaultNamespace(
            "textures/misc/vignette.png");

    private static final DustParticleOptions DARK_MOTE =
            new DustParticleOptions(new Vector3f(0.02f, 0.12f, 0.14f), 1.3f);
    private static final DustParticleOptions TEAL_MOTE =
            new DustParticleOptions(new Vector3f(0.10f, 0.55f, 0.60f), 0.9f);
    // Sanctum palette: cool lavender-white motes — starlight, not embers.
    private static final DustParticleOptions STAR_MOTE =
            new DustParticleOptions(new Vector3f(0.60f, 0.55f, 1.00f), 0.7f);

    private static final RandomSource RANDOM =
            RandomSource.create();

    private static float lair;        // eased ambience intensity 0..1, near a Heart
    private static float astral;      // eased ambience intensity 0..1, near an astral receptacle
    private static float beat;            // this frame's partial-tick pulse, for fog, FOV and vignette
    private static AbyssalHeartBlock.HeartState heartState =
            AbyssalHeartBlock.HeartState.DORMANT;
    /**
     * Null when no Heart counted this tick. The beat is then always 0.
     */
    private static BlockPos heartPos;
    /**
     * Counts down only on ticks when the Lair is active, so the first sound comes about 200 ticks
     * in.
     */
    private static int soundTimer = 200;
    private static int chimeTimer = 40;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        Entity viewer = minecraft.getCameraEntity();
        if (level == null || viewer == null) {
            // Without a level, intensities snap to zero instead of easing out.
            lair = 0.0f;
            astral = 0.0f;
            beat = 0.0f;
            heartPos = null;
            return;
        }
        // While paused, the state freezes and the timers do not advance.
        if (minecraft.isPaused()) {
            return;
        }

        Vec3 eye = viewer.getEyePosition();
        float lairTarget = 0.0f;
        // heartPos is reset each tick. heartState may hold an old value, but it is only read while
        // heartPos is set.
        heartPos = null;
        for (AbyssalHeartBlockEntity heart
                : AbyssalHeartBlockEntity.CLIENT_HEARTS) {
            if (heart.isRemoved() || heart.getLevel() != level) {
                continue;
            }
            BlockPos pos = heart.getBlockPos();
            double dx = eye.x - (pos.getX() + 0.5);
            double dz = eye.z - (pos.getZ() + 0.5);
            // The horizontal distance is from the block centre and the vertical from its bottom
            // face. The eye may be up to 24 below or 70 above.
            double dy = eye.y - pos.getY();
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            // Only Hearts within this vertical band and horizontal radius count.
            if (dy < -24.0 || dy > 70.0 || horizontal > 100.0) {
                continue;
            }
            // Full strength within 60 blocks, linear to 0 at 100. At 80 blocks this gives 0.5, or
            // 0.3 for a dormant Heart.
            float k = (float) Mth.clamp((100.0 - horizontal) / 40.0, 0.0, 1.0);
            BlockState state = heart.getBlockState();
            AbyssalHeartBlock.HeartState hs =
                    state.hasProperty(AbyssalHeartBlock.STATE)
                            ? state.getValue(AbyssalHeartBlock.STATE)
                            : AbyssalHeartBlock.HeartState.DORMANT;
            // Dormant Hearts count for less even close up.
            k *= hs == AbyssalHeartBlock.HeartState.DORMANT ? 0.6f : 1.0f;
            // The strongest Heart wins and drives the beat, and ties keep the first one found.
            if (k > lairTarget) {
                lairTarget = k;
                heartState = hs;
                heartPos = pos;
            }
        }

        // Astral receptacles in the Abyss drive the sanctum ambience.
        float astralTarget = 0.0f;
        for (AstralReceptacleBlockEntity receptacle
                : AstralReceptacleBlockEntity.CLIENT_RECEPTACLES) {
            if (receptacle.isRemoved() || receptacle.getLevel() != level
                    || !level.dimension().equals(AbyssDimensions.THE_ABYSS)) {
                continue;
            }
            BlockPos pos = receptacle.getBlockPos();
            double distance = eye.distanceTo(Vec3.atCenterOf(pos));
            double dy = eye.y - pos.getY();
            // Out of range, or well below the receptacle.
            if (distance > 34.0 || dy < -6.0) {
                continue;
            }
            // Full within 20 blocks, 0 at 34. At 27 blocks this is 0.5, and 0.25 without the
            // blade.
            float k = (float) Mth.clamp((34.0 - distance) / 14.0, 0.0, 1.0);
            // A receptacle holding its blade counts fully.
            k *= receptacle.hasBlade() ? 1.0f : 0.5f;
            astralTarget = Math.max(astralTarget, k);
        }

        // The sanctum damps the Lair; never both at full strength.
        lairTarget *= 1.0f - astralTarget;

        // The Lair eases in by 4% of the gap per tick, so about 56% of the way after 20 ticks. The
        // sanctum eases at 5%.
        lair += (lairTarget - lair) * 0.04f;
        astral += (astralTarget - astral) * 0.05f;
        // Snapping the tail to zero lets the 0.003 checks and the 0.01 vignette cutoff switch
        // effects fully off.
        if (lair < 0.002f) {
            lair = 0.0f;
        }
        if (astral < 0.002f) {
            astral = 0.0f;
        }

        // A beat starts when the Heart's pulse rises past 0.45.
        float tickBeat = heartPos == null ? 0.0f
                : AbyssalHeartBlockEntity.beatPulse(
                level.getGameTime() % 600L, heartState);
        // This is a rising edge, firing once per crossing. lastTickBeat updates even while the
        // Lair is faint, so no stale edge fires when it strengthens.
        boolean beatStarts = tickBeat > 0.45f && lastTickBeat <= 0.45f;
        lastTickBeat = tickBeat;

        if (lair > 0.05f) {
            if (beatStarts) {
                floorAnswers(level, eye);
            }
            lairParticles(level, eye);
            lairSounds(level, eye);
        }
        if (astral > 0.05f) {
            sanctumParticles(level, eye);
        }
    }

    private static void lairParticles(ClientLevel level, Vec3 eye) {
        // A handful of motes per tick, confined to the player's neighbourhood so the
        // count is fixed no matter how many Hearts are in render distance.
        int count = Math.round(lair * 3.0f);
        for (int i = 0; i < count; i++) {
            double x = eye.x + (RANDOM.nextDouble() - 0.5) * 24.0;
            // The -0.6 offset biases the motes low, from 6 below to 4 above the eye.
            double y = eye.y + (RANDOM.nextDouble() - 0.6) * 10.0;
            double z = eye.z + (RANDOM.nextDouble() - 0.5) * 24.0;
            int roll = RANDOM.nextInt(4);
            // Mostly black mist, one in four teal.
            DustParticleOptions mote = roll == 0 ? TEAL_MOTE : DARK_MOTE;
            level.addParticle(mote, x, y, z, 0.0, 0.0, 0.0);
        }
        // Occasionally a sculk soul drifts up past the player.
        if (RANDOM.nextFloat() < lair * 0.25f) {
            double x = eye.x + (RANDOM.nextDouble() - 0.5) * 16.0;
            double z = eye.z + (RANDOM.nextDouble() - 0.5) * 16.0;
            level.addParticle(ParticleTypes.SCULK_SOUL, x, eye.y - 1.4, z, 0.0, 0.04, 0.0);
        }
    }

    /** A handful of sculk charges pop around the feet as each beat starts. */
    private static void floorAnswers(ClientLevel level, Vec3 eye) {
        // 4 to 10 charges, and at least 4, since this runs only above lair 0.05.
        int count = Math.round(4.0f + 6.0f * lair);
        for (int i = 0; i < count; i++) {
            double x = eye.x + (RANDOM.nextDouble() - 0.5) * 10.0;
            double z = eye.z + (RANDOM.nextDouble() - 0.5) * 10.0;
            level.addParticle(ParticleTypes.SCULK_CHARGE_POP, x, eye.y - 1.5, z, 0.0, 0.05, 0.0);
        }
    }

    /**
     * The Heart's pulse evaluated at the interpolated game time, so per-frame effects
     * move smoothly rather than in tick steps.
     */
    private static float renderBeat(float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        if (heartPos == null || minecraft.level == null) {
            return 0.0f;
        }
        // The partial tick is added after the wrap, so the time may slightly exceed 600.
        long time = minecraft.level.getGameTime() % 600L;
        return AbyssalHeartBlockEntity.beatPulse(
                time + partialTick, heartState);
    }

    private static float lastTickBeat;

    /** Rare one-shots from somewhere out there, never right on top of you. */
    private static void lairSounds(ClientLevel level, Vec3 eye) {
        if (--soundTimer > 0) {
            return;
        }
        // That is 160 to 479 ticks.
        soundTimer = 160 + RANDOM.nextInt(320); // 8..24 seconds
        double angle = RANDOM.nextDouble() * Math.PI * 2.0;
        // Sounds come from 14 to 26 blocks out, between 2 below and 4 above the eye.
        double r = 14.0 + RANDOM.nextDouble() * 12.0;
        Vec3 at = eye.add(Math.cos(angle) * r, -2.0 + RANDOM.nextDouble() * 6.0, Math.sin(angle) * r);
        float volume = 0.5f + 0.7f * lair;
        // Each sound has a 1 in 5 chance. The last two are scaled down, since the volume already
        // runs from 0.5 to 1.2.
        switch (RANDOM.nextInt(5)) {
            case 0 -> level.playLocalSound(at.x, at.y, at.z, SoundEvents.WARDEN_AMBIENT,
                    SoundSource.AMBIENT, volume, 0.5f, false);
            case 1 -> level.playLocalSound(at.x, at.y, at.z, SoundEvents.SCULK_CLICKING,
                    SoundSource.AMBIENT, volume, 0.55f, false);
            case 2 -> level.playLocalSound(at.x, at.y, at.z, SoundEvents.AMBIENT_CAVE.value(),
                    SoundSource.AMBIENT, volume, 0.7f, false);
            case 3 -> level.playLocalSound(at.x, at.y, at.z, SoundEvents.WARDEN_NEARBY_CLOSE,
                    SoundSource.AMBIENT, volume * 0.6f, 0.6f, false);
            default -> level.playLocalSound(at.x, at.y, at.z, SoundEvents.SCULK_SHRIEKER_SHRIEK,
                    SoundSource.AMBIENT, volume * 0.3f, 0.4f, false);
        }
    }

    /**
     * Sanctum weather: starlight motes drifting down through the air, and a sparse
     * amethyst chime from a bearing around the viewer.
     */
    private static void sanctumParticles(ClientLevel level, Vec3 eye) {
        // At most one mote per tick, above and around the viewer.
        if (RANDOM.nextFloat() < astral * 0.8f) {
            double x = eye.x + (RANDOM.nextDouble() - 0.5) * 20.0;
            double y = eye.y + 3.0 + RANDOM.nextDouble() * 6.0;
            double z = eye.z + (RANDOM.nextDouble() - 0.5) * 20.0;
            // One mote in three is an end rod.
            ParticleOptions type = RANDOM.nextInt(3) == 0
                    ? ParticleTypes.END_ROD : STAR_MOTE;
            // Motes sink 0.02 to 0.05 blocks per tick.
            level.addParticle(type, x, y, z, 0.0, -0.02 - RANDOM.nextDouble() * 0.03, 0.0);
        }

        if (--chimeTimer <= 0) {
            chimeTimer = 30 + RANDOM.nextInt(70); // a chime every 1.5..5 seconds
            double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            double distance = 6.0;
            Vec3 at = eye.add(Math.cos(angle) * distance, 2.0, Math.sin(angle) * distance);
            // Volume runs from 0.4 to 1.0 and pitch from 0.5 to 1.5.
            level.playLocalSound(at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.AMBIENT, 0.4f + 0.6f * astral, 0.5f + RANDOM.nextFloat(), false);
        }
    }

    /** Fog colour goes toward black near a Heart, and toward violet-black in the sanctum. */
    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        // The beat is refreshed per frame here, because the fog distance and FOV handlers read
        // this same field.
        beat = renderBeat((float) event.getPartialTick());
        if (lair > 0.003f) {
            float k = lair * 0.9f;
            // k tops out at 0.9, so at least 10% of the original colour survives. The sanctum
            // blend runs after, so it has the last pull.
            event.setRed(Mth.lerp(k, event.getRed(), 0.0f));
            // A touch of teal survives the black, brighter on the beat.
            event.setGreen(Mth.lerp(k, event.getGreen(), 0.045f + 0.03f * beat));
            event.setBlue(Mth.lerp(k, event.getBlue(), 0.055f + 0.035f * beat));
        }
        // The sanctum pulls the colour toward violet-black.
        if (astral > 0.003f) {
            float k = astral * 0.8f;
            event.setRed(Mth.lerp(k, event.getRed(), 0.05f));
            event.setGreen(Mth.lerp(k, event.getGreen(), 0.03f));
            event.setBlue(Mth.lerp(k, event.getBlue(), 0.12f));
        }
    }

    /**
     * The Lair pulls the far plane in and draws it closer on each beat. Only the
     * open-air fog type is changed; water, lava and powder snow fog are left alone.
     */
    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        if (lair <= 0.003f) {
            return; // the sanctum leaves the fog distance alone
        }
        if (event.getType() != FogType.NONE) {
            return;
        }
        float far = event.getFarPlaneDistance();
        // The far plane only ever moves closer: 44 blocks, or 36 at a full beat. For example, far
        // 192 at lair 1 and beat 0 gives 192 + 0.85 × (44 − 192) ≈ 66.
        float target = Math.min(far, 44.0f - 8.0f * beat);
        event.setFarPlaneDistance(Mth.lerp(lair * 0.85f, far, target));
        // The near plane slides to 0 as lair rises.
        event.setNearPlaneDistance(Mth.lerp(lair, event.getNearPlaneDistance(), 0.0f));
        event.setCanceled(true); // overriding fog requires cancelling the default
    }

    /** The field of view narrows slightly on each beat, by at most 1.2%. */
    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        if (lair <= 0.003f || beat <= 0.0f) {
            return;
        }
        // For example, beat 1 at lair 1 turns an FOV of 70 into about 69.2.
        event.setFOV(event.getFOV() * (1.0 - 0.012 * beat * lair));
    }

    /** The vignette darkens with every heartbeat. */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Pre event) {
        beat = renderBeat(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        // The clamp caps the darkness at 0.6 whatever the pulse returns.
        float dark = Mth.clamp(lair * (0.22f + 0.28f * beat), 0.0f, 0.6f);
        if (dark <= 0.01f) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        // Multiplies the screen by the inverse of the tinted vignette, darkening the edges.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        // The colour result is dest × (1 − src), a multiply by the inverse. Alpha takes the source
        // unchanged.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ZERO,
                GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        // Red is darkened more than green and blue, which leaves a teal cast at the edges.
        graphics.setColor(dark, dark * 0.75f, dark * 0.7f, 1.0f);
        graphics.blit(VIGNETTE, 0, 0, -90, 0.0f, 0.0f,
                graphics.guiWidth(), graphics.guiHeight(),
                graphics.guiWidth(), graphics.guiHeight());
        // The colour, depth and blend state are restored so later GUI draws are unaffected.
        graphics.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }
}
