package com.welnorex.divinity.client;

import com.welnorex.divinity.block.entity.DivineAltarBlockEntity;
import com.welnorex.divinity.ritual.altar.AbyssRift;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Sound and screen effects for the Abyss Rift, client side: a drone while the rift is open, a
 * ground shake, and for a viewer who isn't sheltered, a wind sound, a wider field of view and a
 * green vignette.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class AbyssRiftClient {

    private static final ResourceLocation VIGNETTE =
            ResourceLocation.withDefaultNamespace("textures/misc/vignette.png");

    /** Base distance within which a rift's drone starts, scaled by the rift's size. */
    private static final double DRONE_RANGE = 160.0;

    /** The loops currently sounding, by altar position and rift start, and when they began. */
    private static final Map<Long, Voices> VOICES = new HashMap<>();

    /**
     * The single wind loop. It is null until the rift is first felt, and cleared on a world
     * change.
     */
    private static Wind wind;
    /** The last touched world: the voices belong to it, and are forgotten with it. */
    private static ClientLevel lastLevel;

    /** How strongly the rift is felt, smoothed over ticks. */
    private static float felt;
    /**
     * The previous tick's value, used to interpolate by partial tick in felt(double).
     */
    private static float feltBefore;

    private AbyssRiftClient() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        Entity viewer = minecraft.getCameraEntity();

        /* voices and wind belong to the previous world; forget them on a world change. */
        if (level != lastLevel) {
            VOICES.clear();
            wind = null;
            lastLevel = level;
        }

        // With no level or camera, felt drops straight to zero, so the FOV and tint end at once
        // instead of easing out.
        if (level == null || viewer == null) {
            felt = 0;
            feltBefore = 0;
            return;
        }

        SoundManager sounds = minecraft.getSoundManager();
        long now = level.getGameTime();
        // Measured from the middle of the viewer's bounding box.
        Vec3 at = viewer.position().add(0.0, viewer.getBbHeight() * 0.5, 0.0);
        BlockPos feet = viewer.blockPosition();

        /* sheltered when a motion-blocking block sits above the viewer's column. */
        boolean sheltered = feet.getY() < level.getHeight(
                Heightmap.Types.MOTION_BLOCKING, feet.getX(), feet.getZ()) - 1;

        float strongest = 0;

        for (DivineAltarBlockEntity altar : AltarSky.altars()) {
            // AltarSky may list altars from other levels.
            if (altar.getLevel() != level || !altar.hasRift()) continue;

            long e = now - altar.getRiftAt();
            int d = altar.getRiftTicks();
            if (!AbyssRift.visible(e, d)) continue;

            // The rift start is part of the key, so a new rift at the same altar gets fresh voices
            // while the old ones stop themselves.
            long key = altar.getBlockPos().asLong() * 31 + altar.getRiftAt();
            Vec3 eye = AbyssRift.center(altar.getBlockPos(), altar.getRiftHeight());
            float size = (float) AbyssRift.scale(altar.getRiftHeight());
            // E.g. a size of 1.5 gives 240 blocks. Compared squared below.
            double hear = DRONE_RANGE * size;

            /* start the drone once while the rift is open and the viewer is within hearing range;
            louder for a larger rift. It stops itself when the rift closes. */
            if (AbyssRift.open(e, d) && !VOICES.containsKey(key)
                    && eye.distanceToSqr(at) < hear * hear) {
                Voice drone = new Voice(altar, SoundEvents.BEACON_AMBIENT, 6.0F * size, 0.5F);
                /* a second loop under the drone. */
                Voice roar = new Voice(altar, SoundEvents.PORTAL_AMBIENT, 5.0F * size, 0.55F);
                sounds.play(drone);
                sounds.play(roar);
                VOICES.put(key, new Voices(drone, roar, now));
            }

            // A sheltered viewer adds nothing, so felt decays toward zero.
            if (!sheltered) {
                strongest = Math.max(strongest, AbyssRift.felt(at, eye, altar.getBlockPos(),
                        altar.getRiftRadius(), altar.getRiftHeight(), e, d));
            }

            /* the ground shakes while the rift runs and once more after it ends, through the
            shared keyed shake. */
            float shake = shake(e, d);
            if (shake > 0) {
                // The rift key is XORed with a constant, so this shake key is derived from the
                // voice key but differs from it.
                DivineAltarClientEffects.noteShake(key ^ 0x5A5A5A5AL, altar.getBlockPos(),
                        altar.getRiftRadius() + altar.getRiftHeight() * 0.8F, shake, now);
            }
        }

        /* forget voices that have stopped playing, after a short grace period for them to start. */
        Iterator<Voices> it = VOICES.values().iterator();
        while (it.hasNext()) {
            Voices voices = it.next();
            // An entry is dropped only when both loops are inactive.
            if (now - voices.started() > 20 && !sounds.isActive(voices.drone())
                    && !sounds.isActive(voices.roar())) {
                it.remove();
            }
        }

        feltBefore = felt;
        // Each tick closes 18% of the gap to the target. Rising from 0 toward 1 it goes 0.18,
        // 0.33, 0.45, and reaches half in about four ticks.
        felt += (strongest - felt) * 0.18F;
        // Snaps the tail to zero so it ends instead of creeping down forever.
        if (felt < 0.002F && strongest <= 0) felt = 0;

        // The wind starts above 0.03 but stops only at 0.005, so a value hovering near one
        // threshold doesn't restart it every tick.
        if (felt > 0.03F && (wind == null || !sounds.isActive(wind))) {
            /* restart the wind whenever the rift is felt and no wind is playing. */
            wind = new Wind();
            sounds.play(wind);
        }
    }

    /**
     * How hard one rift shakes the ground, at `e` ticks into a rift lasting `d` ticks.
     */
    private static float shake(double e, int d) {
        // A clock behind the rift start gives no shake.
        if (e < 0) return 0;
        if (e < d) {
            /* a tear at the start, a steady rumble, and a gasp as it collapses */
            float tear = e < 50.0 ? (float) (1.5 * (1 - e / 50.0)) : 0;
            // Stays between 0.14 and 0.30.
            float rumble = 0.22F + 0.08F * Mth.sin((float) e * 0.21F);
            float gasp = 1.5F * AbyssRift.collapse(e, d) * AbyssRift.collapse(e, d);
            return Math.max(tear, rumble + gasp);
        }
        /* one hard tremor after the rift ends, fading over 36 ticks */
        double after = e - d;
        // 2.4 at the end, down to 1.2 after 18 ticks and 0 by 36.
        return after < 36 ? (float) (2.4 * (1 - after / 36)) : 0;
    }

    private static float felt(double partialTick) {
        // Capped at 1 so the FOV and tint never go past their full amount.
        return Math.min(1, Mth.lerp((float) partialTick, feltBefore, felt));
    }

    /**
     * Widens the field of view while the rift is felt.
     */
    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        float k = felt(event.getPartialTick());
        // At full strength the FOV widens by 30%, e.g. 70 to 91.
        if (k > 0.001F) event.setFOV(event.getFOV() * (1 + 0.3 * k));
    }

    /**
     * Tints the screen edges green with the vignette while the rift is felt.
     */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        float k = felt(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        if (k <= 0.01F) return;

        GuiGraphics g = event.getGuiGraphics();
        int width = g.guiWidth();
        int height = g.guiHeight();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        // Multiplies the screen by one minus the tinted texture colour. Red and blue are darkened
        // more than green, so the edges turn green, and the effect grows with k.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ZERO,
                GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        g.setColor((1 - 0.6F) * k, (1 - 0.9F) * k, (1 - 0.4F) * k, 1);
        g.blit(VIGNETTE, 0, 0, -90, 0, 0, width, height, width, height);
        // Colour, blend and depth state are restored so later GUI drawing is untouched.
        g.setColor(1, 1, 1, 1);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    /** The pair of loops one rift sounds: a far drone and a roar under it, pitched up as it closes. */
    private record Voices(Voice drone, Voice roar, long started) {}

    /**
     * A looping rift sound that follows its rift's clock, pitching up as it collapses. It stops
     * when its altar is removed or its rift replaced, so a cleared rift never leaves its loop
     * ringing.
     */
    private static final class Voice extends AbstractTickableSoundInstance {

        private final DivineAltarBlockEntity altar;
        private final long riftAt;
        private final float loud;

        Voice(DivineAltarBlockEntity altar, SoundEvent sound, float loud, float pitch) {
            super(sound, SoundSource.BLOCKS, RandomSource.create());
            this.altar = altar;
            // The rift start is captured here; tick() stops the loop once the altar holds a
            // different rift.
            this.riftAt = altar.getRiftAt();
            this.loud = loud;
            this.looping = true;
            this.delay = 0;
            this.volume = loud;
            this.pitch = pitch;
            // Heard from the rift's centre and quieter with distance.
            this.attenuation = SoundInstance.Attenuation.LINEAR;
            Vec3 eye = AbyssRift.center(altar.getBlockPos(), altar.getRiftHeight());
            this.x = eye.x;
            this.y = eye.y;
            this.z = eye.z;
        }

        @Override
        public void tick() {
            if (altar.isRemoved() || altar.getLevel() == null
                    || altar.getRiftAt() != riftAt) {
                stop();
                return;
            }

            /* the drone rides its own rift's clock: it rises in pitch as it collapses, and the
            last 8 ticks after the rift ends fade out instead of cutting. */
            double e = altar.getLevel().getGameTime() - riftAt;
            int d = altar.getRiftTicks();
            // Stops 8 ticks after the rift ends. The volume goes linearly from full to zero over
            // those ticks, so it is half at 4.
            if (e >= d + 8) {
                stop();
                return;
            }
            float c = AbyssRift.collapse(e, d);

            volume = e < d ? loud : loud * (float) (1 - (e - d) / 8);
            // Eases 20% per tick toward 0.5 + 0.6·c², clamped to 0.5..2.0. Both loops head to the
            // same target, whatever pitch they started at.
            pitch = Mth.clamp(pitch + (0.5F + 0.6F * c * c - pitch) * 0.2F, 0.5F, 2.0F);
        }

        @Override
        public boolean canStartSilent() {
            // Lets a loop be started even at zero volume instead of being skipped by the sound
            // engine.
            return true;
        }
    }

    /** Wind sound whose volume and pitch follow how strongly the rift is felt. */
    private static final class Wind extends AbstractTickableSoundInstance {

        Wind() {
            super(SoundEvents.ELYTRA_FLYING, SoundSource.PLAYERS, RandomSource.create());
            this.looping = true;
            this.delay = 0;
            // Starts silent; this is why canStartSilent returns true.
            this.volume = 0;
            this.pitch = 0.6F;
            // Played at the listener with no falloff, so it sounds the same wherever the viewer
            // stands.
            this.relative = true;
            this.attenuation = SoundInstance.Attenuation.NONE;
        }

        @Override
        public void tick() {
            if (felt <= 0.005F) {
                stop();
                return;
            }
            float k = Math.min(1, felt);
            // E.g. k = 0.5 gives volume 0.575 and pitch 0.9.
            volume = 0.15F + 0.85F * k;
            pitch = 0.6F + 0.6F * k;
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }
    }
}
