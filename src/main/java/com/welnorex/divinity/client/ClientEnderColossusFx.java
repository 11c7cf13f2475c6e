/*
 * Turns each Colossus kind of AncientEnderFxPayload into client-side effects. handle switches on
 * the kind: some kinds fire particles, shakes and flashes at once, timed effects go to
 * ClientEnderFx.add, the Grasp and Clod holds go into AURAS, and afterimages go into GHOSTS.
 * startTick ages auras and ghosts once per tick and drops the ones that report they are done;
 * renderAuras, renderAurasLight and renderGhosts then draw what is left at the frame's partial
 * tick. Gather and GreatHole add themselves to HOLES when built and remove themselves when they
 * end, so breakHole and implode can shut any hole within 30 blocks. clear empties all three lists.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.entity.EnderColossusEntity;
import com.welnorex.divinity.entity.colossus.EnderColossusShape;
import com.welnorex.divinity.network.AncientEnderFxPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * The Ender Colossus's field effects, kinds 24 to 40 of {@link AncientEnderFxPayload}: the
 * giant's own effects grown to his size. Most join {@link ClientEnderFx}'s effects and its
 * layers. The holds that follow a body, the telekinetic grasp and the ground torn up for a throw,
 * are auras kept here and drawn into the shade and light layers; the afterimage he leaves when
 * he blinks away is a ghost drawn here from his own model.
 */
final class ClientEnderColossusFx {
    /** His height, and how far his chest sits above his feet. */
    private static final double HEIGHT = 58.0;
    /**
     * Worked out as 58 × 0.7 = 40.6 blocks; roar and Death subtract it from a chest height to get
     * the height they pass to groundY for his feet.
     */
    private static final double CHEST = HEIGHT * 0.7;
    /** The model's scale, as his renderer draws him. */
    private static final float SCALE = 12f;
    /**
     * Brown of the clod's earth, drawn by Clod and Thrown as puffs in the shade layer at alpha 0.6
     * to 0.9.
     */
    private static final ClientEnderFx.Rgba EARTH = new ClientEnderFx.Rgba(0.22f, 0.16f, 0.12f, 1f);
    /**
     * Dark violet of the haze Grasp draws around a seized body, at up to 0.45 alpha.
     */
    private static final ClientEnderFx.Rgba DUSK = new ClientEnderFx.Rgba(0.08f, 0.0f, 0.15f, 1f);

    /**
     * Holds live here, not in ClientEnderFx's list, because they draw in the shade and light
     * passes; startTick removes each one once its tick returns true.
     */
    private static final List<Aura> AURAS = new ArrayList<>();
    /**
     * Afterimages waiting to fade; startTick ages them and drops each one when its age reaches its
     * life.
     */
    private static final List<Ghost> GHOSTS = new ArrayList<>();
    /** The black holes open or gathering now, so a break or an implosion can close them. */
    private static final List<Hole> HOLES = new ArrayList<>();

    /**
     * Built on the first ghost drawn and reused after that; its pose is reset for each ghost from
     * the live colossus, when he can be found.
     */
    private static ColossusModel<EnderColossusEntity> ghostModel;

    private ClientEnderColossusFx() {}

    /** A hold drawn in the shade and light layers; ticked here. */
    private interface Aura {
        /** @return true when finished. */
        boolean tick(ClientLevel level);

        /**
         * Called for every aura by renderAuras in the shade pass.
         */
        void renderShade(ClientEnderFx.Geo g, float partialTick);

        /**
         * Called for every aura by renderAurasLight in the light pass.
         */
        void renderLight(ClientEnderFx.Geo g, float partialTick);
    }

    /** A gathering or open hole that a break or an implosion shuts. */
    private interface Hole {
        /**
         * Where the hole is at the given partial tick; shutNear asks with 1f, the end of the
         * current tick.
         */
        Vec3 at(float partialTick);

        /**
         * Begins the hole's collapse; both implementations keep the tick of the first call, so a
         * later call has no further effect.
         */
        void shut();
    }

    /** His afterimage where he blinked from. */
    private static final class Ghost {
        private final Vec3 pos;
        private final float yaw;
        /**
         * Entity id of the colossus, looked up on every frame so the ghost copies his current
         * pose.
         */
        private final int colossus;
        /**
         * Ticks the ghost lasts; blinkOut always passes 30.
         */
        private final int life;
        /**
         * Advanced only by startTick, which removes the ghost once this reaches life.
         */
        private int age;

        private Ghost(Vec3 pos, float yaw, int colossus, int life) {
            this.pos = pos;
            this.yaw = yaw;
            this.colossus = colossus;
            this.life = life;
        }
    }

    /**
     * Dispatches on the payload's kind. Durations carried in f1 are cut to ints and raised to at
     * least 1, so effects that divide by their total never divide by zero. A kind not listed falls
     * into the empty default and does nothing.
     */
    static void handle(ClientLevel level, AncientEnderFxPayload p) {
        Vec3 a = p.a();
        Vec3 b = p.b();
        float f1 = p.f1();
        float f2 = p.f2();
        switch (p.kind()) {
            // f1 is the yaw the ghost faces and p.id() is the colossus whose pose it copies.
            case AncientEnderFxPayload.KIND_COLOSSUS_BLINK_OUT -> blinkOut(level, a, f1, p.id());
            // f1 is the mark's whole life in ticks, over which its ring closes and its column
            // grows.
            case AncientEnderFxPayload.KIND_COLOSSUS_BLINK_MARK -> ClientEnderFx.add(new Mark(a, Math.max(1, (int) f1)));
            // f1 works as a flag: above 0.5 the arrival is a strike, drawn with a wider magenta
            // pillar, a bigger flare and ring, and twice the shake.
            case AncientEnderFxPayload.KIND_COLOSSUS_BLINK_IN -> blinkIn(level, a, f1 > 0.5f);
            // a and b are the points the beam's aim sweeps from and to; f1 is the sweep's duration
            // in ticks.
            case AncientEnderFxPayload.KIND_COLOSSUS_BEAM -> ClientEnderFx.add(new Gaze(p.id(), a, b, Math.max(1, (int) f1)));
            // f1 is the facing yaw in degrees, f2 the side factor that mirrors the sweep, and b.x
            // the reach of the arc.
            case AncientEnderFxPayload.KIND_COLOSSUS_SWIPE -> ClientEnderFx.add(new Claw(a, f1, f2, (float) b.x));
            // The seized body's id and the block id travel in the x of the second vector.
            case AncientEnderFxPayload.KIND_TELEKINESIS -> AURAS.add(new Grasp(p.id(), (int) b.x, Math.max(1, (int) f1)));
            // a is where the earth was torn from, f1 the hold's length, f2 the clod's radius, and
            // b.x the block state id its debris is made of.
            case AncientEnderFxPayload.KIND_CLOD_HELD -> AURAS.add(new Clod(p.id(), a, Math.max(1, (int) f1), f2, (int) b.x));
            // A thrown clod carries its block id in the link slot.
            case AncientEnderFxPayload.KIND_CLOD_THROWN -> ClientEnderFx.add(new Thrown(a, b, Math.max(1, (int) f1), f2, p.id()));
            // a is the seat, where the sphere gathers when the colossus cannot be found.
            case AncientEnderFxPayload.KIND_GREAT_HOLE_GATHER -> ClientEnderFx.add(new Gather(p.id(), a, Math.max(1, (int) f1)));
            // f1 is the hole's life in ticks and f2 its reach, which widens its pull of particles
            // and debris and the range at which it shakes the view.
            case AncientEnderFxPayload.KIND_GREAT_HOLE -> ClientEnderFx.add(new GreatHole(a, Math.max(1, (int) f1), f2));
            // f1 is the lethal radius and f2 the reach, in blocks.
            case AncientEnderFxPayload.KIND_GREAT_HOLE_IMPLODE -> implode(level, a, f1, f2);
            case AncientEnderFxPayload.KIND_GREAT_HOLE_BREAK -> breakHole(level, a);
            // a is his position when the dive began; the trail points back toward it.
            case AncientEnderFxPayload.KIND_COLOSSUS_DIVE -> ClientEnderFx.add(new Dive(p.id(), a, Math.max(1, (int) f1)));
            // f1 carries the phase, at least 1; each phase adds a boom, a wave, 20 blocks of wave
            // radius and more shake and flash.
            case AncientEnderFxPayload.KIND_COLOSSUS_SCREAM -> scream(level, a, Math.max(1, (int) f1));
            case AncientEnderFxPayload.KIND_COLOSSUS_DEATH -> ClientEnderFx.add(new Death(a));
            // f1 is the radius of the ground ring.
            case AncientEnderFxPayload.KIND_COLOSSUS_ROAR -> roar(level, a, f1);
            // f1 is the number of ticks the gate takes to open fully.
            case AncientEnderFxPayload.KIND_COLOSSUS_SUMMON -> ClientEnderFx.add(new Summon(a, Math.max(1, (int) f1)));
            default -> {
            }
        }
    }

    /** Drops every aura, ghost and hole, as when the level changes. */
    static void clear() {
        AURAS.clear();
        GHOSTS.clear();
        HOLES.clear();
    }

    /** Ages the auras and ghosts at the start of each unpaused client tick. */
    static void startTick(ClientLevel level) {
        // An aura's tick does that tick's work and returns true when it has ended, so removeIf
        // advances and prunes the list in a single pass.
        AURAS.removeIf(aura -> aura.tick(level));
        // Age is raised before the test, so a 30-tick ghost is drawn with ages 0 to 29 and removed
        // on the tick its age reaches 30.
        GHOSTS.removeIf(ghost -> ++ghost.age >= ghost.life);
    }

    static boolean hasAuras() {
        // Tells the caller whether any hold is active at all.
        return !AURAS.isEmpty();
    }

    static void renderAuras(ClientEnderFx.Geo g, float partialTick) {
        for (Aura aura : AURAS) aura.renderShade(g, partialTick);
    }

    static void renderAurasLight(ClientEnderFx.Geo g, float partialTick) {
        for (Aura aura : AURAS) aura.renderLight(g, partialTick);
    }

    /**
     * His afterimages: his model, posed as he stands now, thinning and stretching upward as it
     * fades, with his eyes lit until it is nearly gone.
     */
    static void renderGhosts(MultiBufferSource.BufferSource buffers, Vec3 camera, float partialTick) {
        // Returns before building the model or a pose stack when no ghost needs drawing.
        if (GHOSTS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (ghostModel == null) ghostModel = new ColossusModel<>(EnderColossusShape.SHAPE);
        // A new stack per frame, in coordinates relative to the camera: every translation below
        // subtracts the camera position.
        PoseStack pose = new PoseStack();
        for (Ghost g : GHOSTS) {
            // f is the ghost's progress from 0 to 1, smoothed between ticks by the partial tick.
            float f = Mth.clamp((g.age + partialTick) / g.life, 0f, 1f);
            // Alpha falls with the square of what is left: 0.55 at the start, 0.55 × 0.25 ≈ 0.14
            // halfway, and 0 at the end.
            float a = 0.55f * (1f - f) * (1f - f);
            // Under 0.01 the ghost is skipped; with 0.55 × (1 − f)² that means f above about
            // 0.865, so roughly the last four ticks of a 30-tick ghost draw nothing.
            if (a <= 0.01f) continue;
            // The model is posed from the colossus as he is now, found by id; if he is not in the
            // level, the model keeps whatever pose it was last given.
            Entity entity = mc.level == null ? null : mc.level.getEntity(g.colossus);
            if (entity instanceof EnderColossusEntity colossus) {
                ghostModel.prepareMobModel(colossus, 0f, 0f, partialTick);
                ghostModel.setupAnim(colossus, 0f, 0f, colossus.tickCount + partialTick, 0f, 0f);
            }
            pose.pushPose();
            // The ghost drifts upward 6 blocks over its life, f × 6 added to its height.
            pose.translate(g.pos.x - camera.x, g.pos.y - camera.y + f * 6.0, g.pos.z - camera.z);
            // As the living-entity renderer turns, flips and lifts a model, at his scale.
            pose.mulPose(Axis.YP.rotationDegrees(180f - g.yaw));
            pose.scale(-1f, -1f, 1f);
            // Width and depth shrink to 60% and height grows to 125% by the end: at f = 0.5 that
            // is 12 × 0.8 = 9.6 across and 12 × 1.125 = 13.5 tall.
            pose.scale(SCALE * (1f - 0.4f * f), SCALE * (1f + 0.25f * f), SCALE * (1f - 0.4f * f));
            pose.translate(0f, -1.501f, 0f);
            // Body pass: translucent skin at full light, tinted violet, with alpha a × 255.
            ghostModel.renderToBuffer(pose, buffers.getBuffer(RenderType.entityTranslucent(ColossusSkins.ender())),
                    0xF000F0, OverlayTexture.NO_OVERLAY, FastColor.ARGB32.color((int) (a * 255), 0xBE, 0x78, 0xFF));
            // Eye strength is a × 1.6, capped at 1; since a starts at 0.55 the eyes begin at 255 ×
            // 0.88 ≈ 224 and dim as a falls.
            int glow = (int) (255f * Math.min(1f, a * 1.6f));
            // Drawn with the same pose, so the lit eyes sit exactly on the body pass.
            ghostModel.renderToBuffer(pose, buffers.getBuffer(DivinityRenderTypes.eyes(ColossusSkins.enderGlow())),
                    0xF000F0, OverlayTexture.NO_OVERLAY, FastColor.ARGB32.color(0xFF, glow, glow, glow));
            pose.popPose();
        }
        // Flushes the buffers once, after every ghost, so both passes reach the screen before the
        // caller goes on.
        buffers.endBatch();
    }

    // ------------------------------------------------------------------ one shots

    private static void blinkOut(ClientLevel level, Vec3 feet, float yaw, int colossus) {
        // A 30-tick afterimage where he stood, facing the yaw he left at and posed from his live
        // model by id.
        GHOSTS.add(new Ghost(feet, yaw, colossus, 30));
        // 120 particles around his feet, at random heights up to his full 58 blocks, each rising
        // at a speed between 0.1 and 0.5.
        for (int i = 0; i < 120; i++) {
            ClientEnderFx.particle(level, ParticleTypes.REVERSE_PORTAL, feet.x + ClientEnderFx.spread(6.0),
                    feet.y + ClientEnderFx.RANDOM.nextDouble() * HEIGHT, feet.z + ClientEnderFx.spread(6.0),
                    ClientEnderFx.spread(0.3), 0.1 + ClientEnderFx.RANDOM.nextDouble() * 0.4, ClientEnderFx.spread(0.3));
        }
        ClientEnderFx.add(new ClientEnderFx.Pillar(feet, 64, 7.0, 14, ClientEnderFx.GLOW_VIOLET));
    }

    private static void blinkIn(ClientLevel level, Vec3 chest, boolean strike) {
        // The payload gives his chest; his feet are taken as half his height, 29 blocks, below it.
        Vec3 feet = chest.subtract(0.0, HEIGHT * 0.5, 0.0);
        // 100 particles, each placed 3 blocks out along a random direction and moving along that
        // direction, with its upward part cut to 40%.
        for (int i = 0; i < 100; i++) {
            Vec3 d = ClientEnderFx.randomDirection();
            ClientEnderFx.particle(level, ParticleTypes.REVERSE_PORTAL, feet.x + d.x * 3.0,
                    feet.y + ClientEnderFx.RANDOM.nextDouble() * HEIGHT, feet.z + d.z * 3.0, d.x, d.y * 0.4, d.z);
        }
        // A strike draws a wider pillar, 10 instead of 7, in magenta instead of violet.
        ClientEnderFx.add(new ClientEnderFx.Pillar(feet, 66, strike ? 10.0 : 7.0, 14,
                strike ? ClientEnderFx.GLOW_MAGENTA : ClientEnderFx.GLOW_VIOLET));
        ClientEnderFx.add(new ClientEnderFx.Flare(chest, strike ? 22.0 : 15.0, 10, ClientEnderFx.GLOW_PALE));
        // Ring size and strength grow for a strike: 36 against 22, 3.2 against 2.4, and 0.7
        // against 0.3.
        ClientEnderFx.add(new ClientEnderFx.Ring(feet, strike ? 36f : 22f, strike ? 3.2f : 2.4f, strike ? 0.7f : 0.3f));
        // Shake scales with how near the camera is within 140 blocks, and a strike shakes twice as
        // hard: 0.7 against 0.35.
        ClientEnderFx.shakeAtLeast(ClientEnderFx.near(chest, 140.0) * (strike ? 0.7f : 0.35f));
    }

    /** The great hole shuts early: whatever is gathering or open near it is closed, and it bursts. */
    private static void breakHole(ClientLevel level, Vec3 at) {
        // Holes are shut first, so any gathering sphere or great hole nearby starts to collapse as
        // the burst appears.
        shutNear(at);
        for (int i = 0; i < 80; i++) {
            Vec3 d = ClientEnderFx.randomDirection();
            double s = 0.8 + ClientEnderFx.RANDOM.nextDouble() * 1.4;
            // Even steps spawn END_ROD and odd ones REVERSE_PORTAL, 40 of each, flung outward at
            // speeds of 0.8 to 2.2.
            ClientEnderFx.particle(level, i % 2 == 0 ? ParticleTypes.END_ROD : ParticleTypes.REVERSE_PORTAL,
                    at.x, at.y, at.z, d.x * s, d.y * s, d.z * s);
        }
        ClientEnderFx.add(new ClientEnderFx.Flare(at, 20.0, 12, ClientEnderFx.GLOW_WHITE));
        ClientEnderFx.add(new Burst(at, 60.0, 24));
        ClientEnderFx.easeDarkness(30);
        // The shake reaches out to 160 blocks and the flash, at line below, to 200.
        ClientEnderFx.shakeAtLeast(ClientEnderFx.near(at, 160.0) * 0.6f);
        ClientEnderFx.flashAtLeast(ClientEnderFx.near(at, 200.0) * 0.3f * ClientEnderFx.flashScale());
    }

    /**
     * The great hole's end: the light of the blast at once, its sound later by the distance, a wave
     * out to {@code reach} and a white one to {@code lethal}, and a shock across the ground below.
     */
    private static void implode(ClientLevel level, Vec3 at, float lethal, float reach) {
        // Shut before anything else, so holes still gathering collapse together with the blast.
        shutNear(at);
        // Closeness falls linearly to zero at three times the reach but is held at 0.15 or more,
        // so distant players still get a flash of 0.135 and a shake of 0.21. With reach 40 at 60
        // blocks: 1 − 60/120 = 0.5, a flash of 0.45 × flashScale and a shake of 0.7.
        double closeness = Mth.clamp(1.0 - ClientEnderFx.camera().distanceTo(at) / (reach * 3.0), 0.15, 1.0);
        ClientEnderFx.flashAtLeast((float) (0.9 * closeness) * ClientEnderFx.flashScale());
        ClientEnderFx.shakeAtLeast((float) (1.4 * closeness));
        // Six pairs: an explosion emitter scattered within 12 blocks across and 8 up, and a sonic
        // boom within 6.
        for (int i = 0; i < 6; i++) {
            ClientEnderFx.particle(level, ParticleTypes.EXPLOSION_EMITTER, at.x + ClientEnderFx.spread(12.0),
                    at.y + ClientEnderFx.spread(8.0), at.z + ClientEnderFx.spread(12.0), 0, 0, 0);
            ClientEnderFx.particle(level, ParticleTypes.SONIC_BOOM, at.x + ClientEnderFx.spread(6.0),
                    at.y + ClientEnderFx.spread(6.0), at.z + ClientEnderFx.spread(6.0), 0, 0, 0);
        }
        // 200 particles flung out from the core in random directions at speeds of 1.5 to 4.5,
        // alternating END_ROD and REVERSE_PORTAL.
        for (int i = 0; i < 200; i++) {
            Vec3 d = ClientEnderFx.randomDirection();
            double s = 1.5 + ClientEnderFx.RANDOM.nextDouble() * 3.0;
            ClientEnderFx.particle(level, i % 2 == 0 ? ParticleTypes.END_ROD : ParticleTypes.REVERSE_PORTAL,
                    at.x, at.y, at.z, d.x * s, d.y * s, d.z * s);
        }
        // Finds the ground below the core; a NaN from surface means none was found, and the ring
        // is then placed 40 blocks below the core instead.
        double ground = ClientEnderFx.surface(level, Mth.floor(at.x), Mth.floor(at.z));
        Vec3 below = new Vec3(at.x, Double.isNaN(ground) ? at.y - 40.0 : ground, at.z);
        ClientEnderFx.add(new ClientEnderFx.Ring(below, reach, 4.0f, 1.0f));
        // Two bursts: a wide one out to the reach over 32 ticks and a shorter one out to the
        // lethal radius over 18.
        ClientEnderFx.add(new Burst(at, reach, 32));
        ClientEnderFx.add(new Burst(at, lethal, 18));
        ClientEnderFx.add(new ClientEnderFx.Flare(at, lethal * 0.6, 22, ClientEnderFx.GLOW_WHITE).light());
        // Both sounds go through delayedSound, while the flash and shake above happen at once.
        ClientEnderFx.delayedSound(at, SoundEvents.WARDEN_SONIC_BOOM, 30f, 0.5f);
        ClientEnderFx.delayedSound(at, SoundEvents.LIGHTNING_BOLT_THUNDER, 30f, 0.5f);
        ClientEnderFx.easeDarkness(40);
    }

    /** His scream: waves of sound rolling out from his chest, more of them in later phases. */
    private static void scream(ClientLevel level, Vec3 chest, int phase) {
        // 2 + phase booms stacked 4 blocks apart, starting 6 below the chest: phase 3 gives five,
        // from 6 below to 10 above.
        for (int i = 0; i < 2 + phase; i++) {
            ClientEnderFx.particle(level, ParticleTypes.SONIC_BOOM, chest.x, chest.y - 6.0 + i * 4.0, chest.z, 0, 0, 0);
        }
        // As many waves as booms, each starting 4 ticks after the one before, with radius 60 + 20
        // × phase: phase 2 rolls out to 100 blocks.
        for (int i = 0; i < 2 + phase; i++) {
            ClientEnderFx.add(new Wave(chest, 60.0 + 20.0 * phase, 24, i * 4, ClientEnderFx.GLOW_MAGENTA));
        }
        float near = ClientEnderFx.near(chest, 120.0);
        // The shake rises by 0.15 per phase from 0.4, and the flash by 0.1 per phase, both scaled
        // by closeness within 120 blocks.
        ClientEnderFx.shakeAtLeast(near * (0.4f + 0.15f * phase));
        ClientEnderFx.flashAtLeast(near * 0.1f * phase * ClientEnderFx.flashScale());
    }

    /** His roar: a ring across the ground out to {@code radius} and a pale wave from his chest. */
    private static void roar(ClientLevel level, Vec3 chest, float radius) {
        // His feet: the ground under his chest, found by groundY with the height CHEST below the
        // chest.
        Vec3 feet = new Vec3(chest.x, ClientEnderFx.groundY(level, chest.x, chest.z, chest.y - CHEST), chest.z);
        // A full ring at the radius and a weaker inner one at 60% of it, the second with a
        // strength of 0.
        ClientEnderFx.add(new ClientEnderFx.Ring(feet, radius, 3.2f, 0.8f));
        ClientEnderFx.add(new ClientEnderFx.Ring(feet, radius * 0.6f, 2.2f, 0f));
        ClientEnderFx.add(new Wave(chest, radius * 0.5, 20, 0, ClientEnderFx.GLOW_PALE));
        for (int i = 0; i < 3; i++) {
            ClientEnderFx.particle(level, ParticleTypes.SONIC_BOOM, chest.x, chest.y - 4.0 + i * 4.0, chest.z, 0, 0, 0);
        }
        // The shake reaches 40 blocks beyond the ring's radius.
        ClientEnderFx.shakeAtLeast(ClientEnderFx.near(chest, radius + 40.0) * 0.8f);
    }

    /** Closes every gathering or open hole within 30 blocks of {@code at}. */
    private static void shutNear(Vec3 at) {
        for (Hole hole : HOLES) {
            // Each hole is measured at partial tick 1. shut only records a tick and does not touch
            // HOLES; each hole removes itself later in its own tick, so the list is not changed
            // while this loop runs.
            if (hole.at(1f).distanceTo(at) < 30.0) hole.shut();
        }
    }

    /**
     * Finds the colossus by id in the current level; returns null when there is no level, no such
     * entity, an entity of another type, or a dead one. Effects take null as the cue to end early
     * or skip a frame.
     */
    private static EnderColossusEntity colossus(int id) {
        ClientLevel level = Minecraft.getInstance().level;
        Entity entity = level == null ? null : level.getEntity(id);
        return entity instanceof EnderColossusEntity colossus && colossus.isAlive() ? colossus : null;
    }

    /**
     * Turns a raw block state id from the payload into a state; Clod and Thrown test the result
     * with isAir before making block particles from it.
     */
    private static BlockState block(int id) {
        return Block.stateById(id);
    }

    // -------------------------------------------------------------------- effects

    /** A shrinking ring where he will blink in, a column rising from it. */
    private static final class Mark implements ClientEnderFx.Effect {
        private final Vec3 at;
        private final int total;
        private int age;

        private Mark(Vec3 at, int total) {
            this.at = at;
            this.total = total;
        }

        /**
         * Radius for progress f between 0 and 1: at f = 0.5 it is 17 × 0.5 + 3 = 11.5 blocks.
         */
        private double radius(float f) {
            // Closes from 20 blocks to 3.
            return 17.0 * (1.0 - f) + 3.0;
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            // Progress is clamped, so the ring never closes tighter than 3 blocks.
            float f = Mth.clamp((float) age / total, 0f, 1f);
            double r = radius(f);
            for (int i = 0; i < 12; i++) {
                // Twelve points evenly spaced around the ring, the whole set turning 0.4 radians
                // per tick; the velocity (−sin, cos) is tangent to the ring, so the particles
                // drift around it.
                double angle = age * 0.4 + i * Math.PI * 2.0 / 12.0;
                // Particle heights range up to HEIGHT × f, so the column grows as the ring closes;
                // even points spawn VIOLET and odd ones REVERSE_PORTAL.
                ClientEnderFx.particle(level, i % 2 == 0 ? ClientEnderFx.VIOLET : ParticleTypes.REVERSE_PORTAL,
                        at.x + Math.cos(angle) * r, at.y + 0.2 + ClientEnderFx.RANDOM.nextDouble() * HEIGHT * f,
                        at.z + Math.sin(angle) * r, -Math.sin(angle) * 0.5, 0.1, Math.cos(angle) * 0.5);
            }
            // Ends after total ticks, which handle keeps at 1 or more.
            return age >= total;
        }

        @Override
        public void renderGlow(ClientEnderFx.Geo g, float partialTick) {
            float f = Mth.clamp((age + partialTick) / total, 0f, 1f);
            Vec3 ground = at.add(0.0, 0.15, 0.0);
            double r = radius(f);
            // A bright magenta ring at the radius, and a faint violet one 1.6 times wider that
            // fades out as f reaches 1.
            g.softRing(ground, ClientEnderFx.Geo.UP, r, 1.2, ClientEnderFx.GLOW_MAGENTA.alpha(0.8f), 64);
            g.softRing(ground, ClientEnderFx.Geo.UP, r * 1.6, 0.7, ClientEnderFx.GLOW_VIOLET.alpha(0.4f * (1f - f)), 64);
            // The column's top climbs from 8 blocks to 8 + 58 = 66 over the mark's life, and its
            // two streaks widen and brighten with f.
            Vec3 top = at.add(0.0, 8.0 + HEIGHT * f, 0.0);
            g.streak(at, top, 0.8 + 3.5 * f, 0.2, ClientEnderFx.GLOW_VIOLET.alpha(0.6f * f), ClientEnderFx.GLOW_VIOLET.alpha(0f));
            g.streak(at, top, 0.3 + 1.0 * f, 0.06, ClientEnderFx.GLOW_WHITE.alpha(0.8f * f), ClientEnderFx.GLOW_WHITE.alpha(0f));
        }
    }

    /** His gaze: a beam from his eyes sweeping from one point to another. */
    private static final class Gaze implements ClientEnderFx.Effect {
        private final int colossus;
        private final Vec3 from;
        private final Vec3 to;
        private final int duration;
        private int age;

        private Gaze(int colossus, Vec3 from, Vec3 to, int duration) {
            this.colossus = colossus;
            this.from = from;
            this.to = to;
            this.duration = duration;
        }

        /** His eyes and where the beam lands, or null once he is gone. */
        private Vec3[] ends(ClientLevel level, float partialTick) {
            // The colossus is found again on every call, so the beam starts wherever his eyes are
            // now.
            EnderColossusEntity c = colossus(colossus);
            if (c == null) return null;
            Vec3 eye = c.eyes(partialTick);
            // The aim point slides from from to to over the duration, and the beam points from his
            // eyes toward it.
            double f = Mth.clamp((age + partialTick) / duration, 0.0, 1.0);
            Vec3 dir = from.lerp(to, f).subtract(eye).normalize();
            // The beam reaches 160 blocks, as far as it strikes.
            Vec3 far = eye.add(dir.scale(160.0));
            // Traced against block colliders only, ignoring fluids, through SableCompat.clip; on a
            // miss the beam ends at its full 160 blocks.
            BlockHitResult hit = SableCompat.clip(level, new ClipContext(eye, far, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, CollisionContext.empty()));
            // Index 0 is his eyes and index 1 the point of impact.
            return new Vec3[] {eye, hit.getType() == HitResult.Type.MISS ? far : hit.getLocation()};
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            // Ticks trace with partial tick 0; if he is gone the effect ends at once.
            Vec3[] ends = ends(level, 0f);
            if (ends == null) return true;
            Vec3 impact = ends[1];
            for (int i = 0; i < 10; i++) {
                Vec3 d = ClientEnderFx.randomDirection();
                ClientEnderFx.particle(level, i % 2 == 0 ? ParticleTypes.END_ROD : ParticleTypes.ELECTRIC_SPARK,
                        impact.x, impact.y + 0.5, impact.z, d.x, Math.abs(d.y), d.z);
            }
            // Block particles need a block that is not air, so debris appears only where the beam
            // hits solid ground.
            BlockState ground = ClientEnderFx.groundState(level, impact.x, impact.y + 0.5, impact.z);
            if (!ground.isAir()) {
                BlockParticleOption debris = new BlockParticleOption(ParticleTypes.BLOCK, ground);
                for (int i = 0; i < 6; i++) {
                    ClientEnderFx.bulk(level, debris, impact.x, impact.y + 0.3, impact.z, ClientEnderFx.spread(0.6),
                            0.6 + ClientEnderFx.RANDOM.nextDouble() * 0.6, ClientEnderFx.spread(0.6));
                }
            }
            // Shake scales with closeness to the impact within 60 blocks.
            ClientEnderFx.shakeAtLeast(ClientEnderFx.near(impact, 60.0) * 0.45f);
            return age >= duration;
        }

        @Override
        public void renderGlow(ClientEnderFx.Geo g, float partialTick) {
            ClientLevel level = Minecraft.getInstance().level;
            Vec3[] ends = level == null ? null : ends(level, partialTick);
            if (ends == null) return;
            float t = age + partialTick;
            // Fades in over 3 ticks and out over the last 4, whichever is lower: a 20-tick beam at
            // t = 18 gives min(1, 0.5) = 0.5.
            float a = Math.min(Mth.clamp(t / 3f, 0f, 1f), Mth.clamp((duration - t) / 4f, 0f, 1f));
            // Flicker swings between 0.7 and 1.0, and scales the outer streak's width and both
            // flares.
            float flicker = 0.85f + 0.15f * Mth.sin(t * 2.3f);
            Vec3 eye = ends[0];
            Vec3 impact = ends[1];
            // Three streaks from the eyes to the impact, from widest and faintest violet to
            // thinnest and brightest white.
            g.streak(eye, impact, 2.5, 6.5 * flicker, ClientEnderFx.GLOW_VIOLET.alpha(0.35f * a), ClientEnderFx.GLOW_VIOLET.alpha(0.45f * a));
            g.streak(eye, impact, 1.2, 3.0, ClientEnderFx.GLOW_MAGENTA.alpha(0.6f * a), ClientEnderFx.GLOW_MAGENTA.alpha(0.7f * a));
            g.streak(eye, impact, 0.45, 1.1, ClientEnderFx.GLOW_WHITE.alpha(0.95f * a), ClientEnderFx.GLOW_WHITE.alpha(0.95f * a));
            g.flare(eye, 5.0 * flicker, ClientEnderFx.GLOW_PALE.alpha(0.8f * a));
            g.flare(impact, 8.0 * flicker, ClientEnderFx.GLOW_MAGENTA.alpha(0.8f * a));
            // A ring at the impact, just above the ground, pulsing between 5 and 7 blocks across.
            g.softRing(impact.add(0.0, 0.1, 0.0), ClientEnderFx.Geo.UP, 6.0 + Math.sin(t * 0.8), 1.2,
                    ClientEnderFx.GLOW_PALE.alpha(0.6f * a), 40);
        }
    }

    /** A claw sweep: a wide arc of light from high over his shoulder down across the ground. */
    private static final class Claw implements ClientEnderFx.Effect {
        /**
         * The arc is traced in 6 ticks; its glow lasts until tick 14, fading over the last 8.
         */
        private static final int SWEEP = 6;
        private static final int LIFE = 14;
        private final List<Vec3> arc = new ArrayList<>();
        private int age;

        private Claw(Vec3 shoulder, float yaw, float side, float reach) {
            // forward is the unit vector along the yaw, and right is forward turned a quarter turn
            // in the horizontal plane.
            float rad = yaw * Mth.DEG_TO_RAD;
            Vec3 forward = new Vec3(-Mth.sin(rad), 0.0, Mth.cos(rad));
            Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
            // 25 points, i running from 0 to 24 inclusive.
            for (int i = 0; i <= 24; i++) {
                double f = i / 24.0;
                // Mirrored by the side; it sweeps from 1.4 to -1.2 radians while falling from 26
                // blocks above the shoulder to 34 below, reaching furthest halfway.
                double sweep = Mth.lerp(f, 1.4, -1.2) * side;
                double height = Mth.lerp(f, 26.0, -34.0);
                Vec3 horizontal = forward.scale(Math.cos(sweep)).add(right.scale(Math.sin(sweep)));
                // Horizontal distance is 0.75 × reach at both ends and the full reach at f = 0.5:
                // a reach of 40 gives 30 blocks at the ends and 40 in the middle.
                arc.add(shoulder.add(horizontal.scale(reach * (0.75 + 0.25 * Math.sin(Math.PI * f)))).add(0.0, height, 0.0));
            }
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            if (age <= SWEEP) {
                // The head point advances 4 arc points per tick: at age 3 it is index 24 × 3 / 6 =
                // 12, the middle; the min keeps the index inside the list.
                Vec3 p = arc.get(Math.min(arc.size() - 1, (arc.size() - 1) * age / SWEEP));
                // Particles are spawned only during the sweep; the remaining ticks just let the
                // glow fade.
                ClientEnderFx.particle(level, ParticleTypes.SWEEP_ATTACK, p.x, p.y, p.z, 0.0, 0.0, 0.0);
                for (int i = 0; i < 4; i++) {
                    ClientEnderFx.particle(level, ParticleTypes.END_ROD, p.x + ClientEnderFx.spread(2.0), p.y,
                            p.z + ClientEnderFx.spread(2.0), ClientEnderFx.spread(0.2), -0.1, ClientEnderFx.spread(0.2));
                }
            }
            return age >= LIFE;
        }

        @Override
        public void renderGlow(ClientEnderFx.Geo g, float partialTick) {
            float t = age + partialTick;
            // headF runs from 0 to 1 across the sweep; the tail trails 0.55 behind it and stays at
            // the first point until then.
            double headF = Mth.clamp(t / SWEEP, 0f, 1f);
            double tailF = Math.max(0.0, headF - 0.55);
            // Full strength during the sweep, then falling linearly to 0 at LIFE.
            float fade = t <= SWEEP ? 1f : Mth.clamp(1f - (t - SWEEP) / (LIFE - SWEEP), 0f, 1f);
            int last = arc.size() - 1;
            // At t = 3: headF 0.5, so points 0 to 12, 13 in all; at t = 6: the tail sits at
            // (int)(0.45 × 24) = 10 and the head at 24, 15 points. to is at least from + 1 and the
            // sublist end is capped at the list's size.
            int from = (int) (tailF * last);
            int to = Math.max(from + 1, (int) Math.ceil(headF * last));
            List<Vec3> points = arc.subList(from, Math.min(arc.size(), to + 1));
            int n = points.size();
            // Guards the division by n − 1 below and a ribbon that needs two points.
            if (n < 2) return;
            double[] outer = new double[n];
            double[] inner = new double[n];
            ClientEnderFx.Rgba[] outerColors = new ClientEnderFx.Rgba[n];
            ClientEnderFx.Rgba[] innerColors = new ClientEnderFx.Rgba[n];
            for (int i = 0; i < n; i++) {
                // k runs from 0 at the tail to 1 at the head, so width and brightness build toward
                // the leading edge: the outer ribbon widens from 1 to 6, the inner from 0.3 to
                // 1.9.
                float k = (float) i / (n - 1);
                outer[i] = 1.0 + 5.0 * k;
                inner[i] = 0.3 + 1.6 * k;
                outerColors[i] = ClientEnderFx.GLOW_MAGENTA.alpha(0.75f * k * fade);
                innerColors[i] = ClientEnderFx.GLOW_WHITE.alpha(0.9f * k * fade);
            }
            g.ribbon(points, outer, outerColors, false);
            g.ribbon(points, inner, innerColors, false);
        }
    }

    /**
     * The telekinetic grasp: a violet haze around the seized body and a tether of light from his
     * hand to it, for as long as the hold lasts or until either is gone.
     */
    private static final class Grasp implements Aura {
        private final int colossus;
        private final int seized;
        private final int total;
        private int age;

        private Grasp(int colossus, int seized, int total) {
            this.colossus = colossus;
            this.seized = seized;
            this.total = total;
        }

        /**
         * Null when there is no level, or the seized body is missing or dead.
         */
        private Entity seized() {
            ClientLevel level = Minecraft.getInstance().level;
            Entity e = level == null ? null : level.getEntity(seized);
            return e != null && e.isAlive() ? e : null;
        }

        private float fade(float partialTick) {
            float t = age + partialTick;
            // Fades in over 6 ticks and out over the last 8, taking the lower of the two.
            return Math.min(Mth.clamp(t / 6f, 0f, 1f), Mth.clamp((total - t) / 8f, 0f, 1f));
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            Entity e = seized();
            // The hold ends early as soon as either the seized body or the colossus is gone.
            if (e == null || colossus(colossus) == null) return true;
            Vec3 c = e.getBoundingBox().getCenter();
            for (int i = 0; i < 3; i++) {
                // Particles appear 1.5 blocks plus the body's width out from its centre and move
                // inward at a tenth of that offset per tick.
                Vec3 d = ClientEnderFx.randomDirection().scale(1.5 + e.getBbWidth());
                ClientEnderFx.particle(level, ParticleTypes.REVERSE_PORTAL, c.x + d.x, c.y + d.y, c.z + d.z,
                        -d.x * 0.1, -d.y * 0.1, -d.z * 0.1);
            }
            return age >= total;
        }

        @Override
        public void renderShade(ClientEnderFx.Geo g, float partialTick) {
            Entity e = seized();
            if (e == null) return;
            // The body's centre at the partial tick: its position lifted by half its height.
            Vec3 c = e.getPosition(partialTick).add(0.0, e.getBbHeight() * 0.5, 0.0);
            g.puff(c, 1.2 + e.getBbHeight(), DUSK.alpha(0.45f * fade(partialTick)));
        }

        @Override
        public void renderLight(ClientEnderFx.Geo g, float partialTick) {
            Entity e = seized();
            EnderColossusEntity c = colossus(colossus);
            if (e == null || c == null) return;
            float a = fade(partialTick);
            float t = age + partialTick;
            Vec3 at = e.getPosition(partialTick).add(0.0, e.getBbHeight() * 0.5, 0.0);
            // The tether starts at the point c.hand(0, …) gives.
            Vec3 hand = c.hand(0, partialTick);
            // Pulse swings between 0.6 and 1.0 and scales the tether's outer streak, the ring and
            // the hand's flare.
            float pulse = 0.8f + 0.2f * Mth.sin(t * 0.7f);
            g.streak(hand, at, 1.4, 0.6, ClientEnderFx.GLOW_VIOLET.alpha(0.5f * a * pulse), ClientEnderFx.GLOW_VIOLET.alpha(0.3f * a));
            g.streak(hand, at, 0.35, 0.15, ClientEnderFx.GLOW_WHITE.alpha(0.7f * a), ClientEnderFx.GLOW_WHITE.alpha(0.5f * a));
            // The ring grows with the body's height: a body 1.8 tall gets 0.9 + 1.26 = 2.16
            // blocks.
            double r = 0.9 + e.getBbHeight() * 0.7;
            g.billboardRing(at, r, r, 0.35, ClientEnderFx.GLOW_MAGENTA.alpha(0.7f * a * pulse), 32);
            g.flare(hand, 4.0 * pulse, ClientEnderFx.GLOW_PALE.alpha(0.6f * a));
        }
    }

    /**
     * Ground torn up for a throw: a mass of earth lifted from where it was torn to between his
     * hands and held there, shedding its blocks and wrapped in violet light.
     */
    private static final class Clod implements Aura {
        private final int colossus;
        private final Vec3 from;
        private final int total;
        private final float radius;
        private final BlockState block;
        private int age;

        private Clod(int colossus, Vec3 from, int total, float radius, int block) {
            this.colossus = colossus;
            this.from = from;
            this.total = total;
            // The radius is held to at least one block.
            this.radius = Math.max(1f, radius);
            this.block = block(block);
        }

        /** Where the clod is: it rises over the first 60% of the hold, then stays in his hands. */
        private Vec3 at(float partialTick) {
            EnderColossusEntity c = colossus(colossus);
            if (c == null) return from;
            // Progress reaches 1 at 60% of the hold: with a total of 50, at tick 30. If the
            // colossus is gone the clod is drawn where it was torn from.
            float f = ClientEnderFx.smooth((age + partialTick) / (total * 0.6f));
            return from.lerp(c.between(partialTick), f);
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            // Ends early once the colossus is gone.
            if (colossus(colossus) == null) return true;
            Vec3 p = at(0f);
            if (!block.isAir()) {
                BlockParticleOption debris = new BlockParticleOption(ParticleTypes.BLOCK, block);
                for (int i = 0; i < 6; i++) {
                    // Six block particles a tick fall from the clod's lower half, spread across
                    // its radius.
                    ClientEnderFx.bulk(level, debris, p.x + ClientEnderFx.spread(radius), p.y - radius * 0.5,
                            p.z + ClientEnderFx.spread(radius), 0.0, -0.2, 0.0);
                }
            }
            return age >= total;
        }

        @Override
        public void renderShade(ClientEnderFx.Geo g, float partialTick) {
            Vec3 p = at(partialTick);
            // Two brown puffs, the lower one smaller and fainter, give the mass a heavier
            // underside.
            g.puff(p, radius * 1.1, EARTH.alpha(0.9f));
            g.puff(p.subtract(0.0, radius * 0.6, 0.0), radius * 0.8, EARTH.alpha(0.6f));
        }

        @Override
        public void renderLight(ClientEnderFx.Geo g, float partialTick) {
            Vec3 p = at(partialTick);
            float t = age + partialTick;
            float pulse = 0.75f + 0.25f * Mth.sin(t * 0.6f);
            // A violet ring 1.3 times the radius and a faint magenta glow twice the radius, both
            // pulsing between 0.5 and 1.0.
            g.billboardRing(p, radius * 1.3, radius * 1.3, 1.0, ClientEnderFx.GLOW_VIOLET.alpha(0.6f * pulse), 40);
            g.glowBall(p, radius * 2.0, ClientEnderFx.GLOW_MAGENTA.alpha(0.15f * pulse), 24);
        }
    }

    /** A clod in flight along his throw's arc, bursting where it lands. */
    private static final class Thrown implements ClientEnderFx.Effect {
        private final Vec3 from;
        private final Vec3 to;
        private final int ticks;
        private final float radius;
        private final BlockState block;
        private int age;

        private Thrown(Vec3 from, Vec3 to, int ticks, float radius, int block) {
            this.from = from;
            this.to = to;
            this.ticks = ticks;
            this.radius = Math.max(1f, radius);
            this.block = block(block);
        }

        /** The same arc the server flies: the straight line, lifted by 2·ticks·f·(1−f). */
        private Vec3 at(float t) {
            // The lift 2 × ticks × f × (1 − f) peaks at f = 0.5, ticks / 2 blocks above the
            // straight line: a 30-tick throw rises 15 blocks.
            float f = Mth.clamp(t / ticks, 0f, 1f);
            return from.lerp(to, f).add(0.0, 2.0 * ticks * f * (1f - f), 0.0);
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            Vec3 p = at(age);
            // A block of air gives no debris, since block particles need a real state.
            BlockParticleOption debris = block.isAir() ? null : new BlockParticleOption(ParticleTypes.BLOCK, block);
            if (debris != null) {
                for (int i = 0; i < 4; i++) {
                    ClientEnderFx.bulk(level, debris, p.x + ClientEnderFx.spread(radius), p.y + ClientEnderFx.spread(radius),
                            p.z + ClientEnderFx.spread(radius), 0.0, -0.1, 0.0);
                }
            }
            // The landing is handled once, on the tick age equals ticks, which is also the tick
            // the effect ends.
            if (age == ticks) {
                if (debris != null) {
                    for (int i = 0; i < 60; i++) {
                        ClientEnderFx.bulk(level, debris, to.x + ClientEnderFx.spread(radius), to.y + 0.5,
                                to.z + ClientEnderFx.spread(radius), ClientEnderFx.spread(0.8),
                                0.5 + ClientEnderFx.RANDOM.nextDouble() * 0.8, ClientEnderFx.spread(0.8));
                    }
                }
                ClientEnderFx.particle(level, ParticleTypes.EXPLOSION_EMITTER, to.x, to.y + 1.0, to.z, 0, 0, 0);
                // The landing ring spreads to four times the clod's radius.
                ClientEnderFx.add(new ClientEnderFx.Ring(to, radius * 4f, 2.0f, 0.6f));
                ClientEnderFx.add(new ClientEnderFx.Flare(to.add(0.0, 2.0, 0.0), radius * 2.0, 10, ClientEnderFx.GLOW_PALE));
                ClientEnderFx.shakeAtLeast(ClientEnderFx.near(to, 70.0) * 0.8f);
            }
            return age >= ticks;
        }

        @Override
        public void renderShade(ClientEnderFx.Geo g, float partialTick) {
            g.puff(at(age + partialTick), radius * 1.1, EARTH.alpha(0.9f));
        }

        @Override
        public void renderGlow(ClientEnderFx.Geo g, float partialTick) {
            float t = age + partialTick;
            Vec3 p = at(t);
            // The trail reaches back along the arc to where the clod was 5 ticks earlier, but no
            // further back than the throw's start.
            Vec3 behind = at(Math.max(0f, t - 5f));
            g.streak(p, behind, radius * 0.9, 0.2, ClientEnderFx.GLOW_VIOLET.alpha(0.5f), ClientEnderFx.GLOW_VIOLET.alpha(0f));
        }
    }

    /**
     * The hole gathering: a sphere of void swelling between his hands (or at its seat, with no
     * colossus) as the light and the air are drawn into it.
     */
    private static final class Gather implements ClientEnderFx.Effect, Hole {
        private final int colossus;
        private final Vec3 seat;
        private final int total;
        private int age;
        /**
         * The age when shut was first called, or −1 while the hole is open.
         */
        private int shutAt = -1;

        private Gather(int colossus, Vec3 seat, int total) {
            this.colossus = colossus;
            this.seat = seat;
            this.total = total;
            // Registers itself so shutNear can find it; tick takes it off HOLES when it ends.
            HOLES.add(this);
        }

        @Override
        public Vec3 at(float partialTick) {
            // A negative id means no colossus, and the sphere stays at its seat.
            EnderColossusEntity c = colossus < 0 ? null : colossus(colossus);
            return c == null ? seat : c.between(partialTick);
        }

        @Override
        public void shut() {
            if (shutAt < 0) shutAt = age;
        }

        private double radius(float t) {
            // Grows from 0.5 to 6 blocks over its total ticks.
            double r = 0.5 + 5.5 * ClientEnderFx.smooth(t / total);
            // Shut, it collapses within six ticks.
            return shutAt < 0 ? r : r * Math.max(0.0, 1.0 - (t - shutAt) / 6.0);
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            Vec3 core = at(0f);
            // A shut hole stops spawning particles and shaking the view; only its collapse is
            // drawn.
            if (shutAt < 0) {
                for (int i = 0; i < 10; i++) {
                    Vec3 d = ClientEnderFx.randomDirection().scale(10.0 + ClientEnderFx.RANDOM.nextDouble() * 20.0);
                    ClientEnderFx.particle(level, i % 2 == 0 ? ParticleTypes.PORTAL : ParticleTypes.ENCHANT,
                            core.x, core.y, core.z, d.x, d.y, d.z);
                }
                // The shake builds with age, from nothing at first to 0.15 × closeness at the end.
                ClientEnderFx.shakeAtLeast(ClientEnderFx.near(core, 90.0) * 0.15f * age / total);
            }
            // Ends at its total, or 6 ticks after being shut, the tick its radius reaches zero.
            boolean done = age >= total || shutAt >= 0 && age - shutAt >= 6;
            if (done) HOLES.remove(this);
            return done;
        }

        @Override
        public void renderVoid(ClientEnderFx.Geo g, float partialTick) {
            // The void sphere uses the same radius as the glow, so the ring stays just outside it.
            g.voidSphere(at(partialTick), radius(age + partialTick));
        }

        @Override
        public void renderGlow(ClientEnderFx.Geo g, float partialTick) {
            Vec3 core = at(partialTick);
            double r = radius(age + partialTick);
            g.billboardRing(core, r * 1.15, r * 1.15, 0.4 + r * 0.1, ClientEnderFx.GLOW_WHITE.alpha(0.85f), 40);
            g.flare(core, r * 3.0, ClientEnderFx.GLOW_MAGENTA.alpha(0.35f));
        }
    }

    /**
     * The great black hole: a horizon of void with a tilted disk of three bright arms, drawing in
     * light, air and the ground around it; a break or its implosion shuts it early.
     */
    private static final class GreatHole implements ClientEnderFx.Effect, Hole {
        /**
         * The disk's axis is tilted 0.3 radians from vertical toward x, with a little z, and
         * normalised; the disk lies across this axis.
         */
        private static final Vec3 DISK_AXIS = new Vec3(Math.sin(0.3), Math.cos(0.3), 0.15).normalize();
        private final Vec3 core;
        private final int total;
        private final float reach;
        private int age;
        private int shutAt = -1;

        private GreatHole(Vec3 core, int total, float reach) {
            this.core = core;
            this.total = total;
            this.reach = reach;
            HOLES.add(this);
        }

        @Override
        public Vec3 at(float partialTick) {
            return core;
        }

        @Override
        public void shut() {
            if (shutAt < 0) shutAt = age;
        }

        private double horizon(float t) {
            // Opens over 20 ticks to about 9 blocks and breathes there.
            double h = (9.0 + 0.4 * Math.sin(t * 0.3)) * ClientEnderFx.smooth(t / 20f);
            // Shut, it collapses within eight ticks.
            return shutAt < 0 ? h : h * Math.max(0.0, 1.0 - (t - shutAt) / 8.0);
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            // Closeness is measured out to 40 blocks beyond the reach.
            float near = ClientEnderFx.near(core, reach + 40.0);
            if (shutAt < 0) {
                for (int i = 0; i < 16; i++) {
                    // 16 particles per tick from the core, one in three ENCHANT and the rest
                    // PORTAL, with velocities 12 to 12 + 0.4 × reach long.
                    Vec3 d = ClientEnderFx.randomDirection().scale(12.0 + ClientEnderFx.RANDOM.nextDouble() * reach * 0.4);
                    ClientEnderFx.particle(level, i % 3 == 0 ? ParticleTypes.ENCHANT : ParticleTypes.PORTAL,
                            core.x, core.y, core.z, d.x, d.y, d.z);
                }
                // Ground torn up below and drawn toward the core.
                if (age % 2 == 0) {
                    // Every other tick, six points sampled at random on a ring 8 to 8 + 0.45 ×
                    // reach blocks out; points with no surface found or with air there are
                    // skipped.
                    for (int i = 0; i < 6; i++) {
                        double angle = ClientEnderFx.RANDOM.nextDouble() * Math.PI * 2.0;
                        double r = 8.0 + ClientEnderFx.RANDOM.nextDouble() * reach * 0.45;
                        double x = core.x + Math.cos(angle) * r;
                        double z = core.z + Math.sin(angle) * r;
                        double y = ClientEnderFx.surface(level, Mth.floor(x), Mth.floor(z));
                        if (Double.isNaN(y)) continue;
                        BlockState ground = ClientEnderFx.groundState(level, x, y + 0.5, z);
                        if (ground.isAir()) continue;
                        // Debris leaves at speed 0.9 toward the core, plus 0.4 upward.
                        Vec3 v = core.subtract(x, y, z).normalize().scale(0.9);
                        ClientEnderFx.bulk(level, new BlockParticleOption(ParticleTypes.BLOCK, ground), x, y + 0.2, z,
                                v.x, v.y + 0.4, v.z);
                    }
                }
                // Darkness is at least 0.25 anywhere and reaches 0.75 at the core.
                ClientEnderFx.darkAtLeast(0.5f * near + 0.25f);
                ClientEnderFx.shakeAtLeast(near * (0.15f + 0.35f * age / total));
            }
            // Lives two ticks past its total, or 8 ticks after being shut, when the horizon has
            // shrunk to zero.
            boolean done = age >= total + 2 || shutAt >= 0 && age - shutAt >= 8;
            if (done) HOLES.remove(this);
            return done;
        }

        @Override
        public void renderVoid(ClientEnderFx.Geo g, float partialTick) {
            g.voidSphere(core, horizon(age + partialTick), 14, 24);
        }

        @Override
        public void renderGlow(ClientEnderFx.Geo g, float partialTick) {
            float t = age + partialTick;
            double h = horizon(t);
            // The disk is skipped once the horizon has all but closed.
            if (h <= 0.05) return;
            Vec3[] b = ClientEnderFx.Geo.basis(DISK_AXIS);
            int segments = 96;
            // Four radii bound three bands, from 1.3 to 5.8 times the horizon.
            double[] radii = {h * 1.3, h * 2.2, h * 3.8, h * 5.8};
            for (int i = 0; i < segments; i++) {
                double a0 = Math.PI * 2.0 * i / segments;
                double a1 = Math.PI * 2.0 * (i + 1) / segments;
                // Brightness runs between 0.1 and 1.0 around the circle with three peaks, from the
                // 3 × angle term, turning as t grows: these are the disk's three arms.
                float s0 = 0.55f + 0.45f * Mth.sin((float) (3.0 * a0 - t * 0.15));
                float s1 = 0.55f + 0.45f * Mth.sin((float) (3.0 * a1 - t * 0.15));
                Vec3 d0 = b[0].scale(Math.cos(a0)).add(b[1].scale(Math.sin(a0)));
                Vec3 d1 = b[0].scale(Math.cos(a1)).add(b[1].scale(Math.sin(a1)));
                for (int band = 0; band < 3; band++) {
                    ClientEnderFx.Rgba inner = band == 0 ? ClientEnderFx.GLOW_WHITE : band == 1 ? ClientEnderFx.GLOW_MAGENTA : ClientEnderFx.GLOW_VIOLET;
                    ClientEnderFx.Rgba outer = band == 0 ? ClientEnderFx.GLOW_MAGENTA : ClientEnderFx.GLOW_VIOLET;
                    // Each band fades from inner to outer alpha: white to magenta from 0 to 0.75,
                    // magenta to violet from 0.75 to 0.5, and violet from 0.5 to 0. Neighbouring
                    // bands share colour and alpha where they meet, and the disk is clear at the
                    // horizon and at its rim.
                    float aIn = band == 0 ? 0f : band == 1 ? 0.75f : 0.5f;
                    float aOut = band == 0 ? 0.75f : band == 1 ? 0.5f : 0f;
                    // Corners run inner and outer at a0, then outer and inner at a1, each with its
                    // own colour and brightness.
                    g.quad(core.add(d0.scale(radii[band])), core.add(d0.scale(radii[band + 1])),
                            core.add(d1.scale(radii[band + 1])), core.add(d1.scale(radii[band])), inner.alpha(aIn * s0),
                            outer.alpha(aOut * s0), outer.alpha(aOut * s1), inner.alpha(aIn * s1));
                }
            }
            // The ring's width is 0.35 × h / 2.6 + 0.3: for a 9-block horizon, about 1.51.
            g.billboardRing(core, h * 1.12, h * 1.12, 0.35 * h / 2.6 + 0.3, ClientEnderFx.GLOW_WHITE.alpha(0.9f), 64);
            g.flare(core, h * 3.5, ClientEnderFx.GLOW_VIOLET.alpha(0.25f));
        }
    }

    /** A wave of light widening about a point, facing the camera. */
    private static final class Burst implements ClientEnderFx.Effect {
        private final Vec3 at;
        private final double radius;
        private final int life;
        private int age;

        private Burst(Vec3 at, double radius, int life) {
            this.at = at;
            this.radius = radius;
            // Life is held to at least 1, so progress never divides by zero.
            this.life = Math.max(1, life);
        }

        @Override
        public boolean tick(ClientLevel level) {
            return ++age >= life;
        }

        @Override
        public void renderGlow(ClientEnderFx.Geo g, float partialTick) {
            float f = Mth.clamp((age + partialTick) / life, 0f, 1f);
            // Starts at 2 blocks and eases out to 2 + radius.
            double r = 2.0 + radius * ClientEnderFx.easeOut(f);
            // Both rings thicken and fade linearly as they widen, the inner white one at 80% of
            // the radius.
            g.billboardRing(at, r, r, 1.5 + 4.0 * f, ClientEnderFx.GLOW_MAGENTA.alpha(0.75f * (1f - f)), 96);
            g.billboardRing(at, r * 0.8, r * 0.8, 0.8 + 2.0 * f, ClientEnderFx.GLOW_WHITE.alpha(0.5f * (1f - f)), 96);
        }
    }

    /** A soft wave rolling out from a point after a delay, like a shout made visible. */
    private static final class Wave implements ClientEnderFx.Effect {
        private final Vec3 at;
        private final double radius;
        private final int life;
        private final int delay;
        private final ClientEnderFx.Rgba color;
        private int age;

        private Wave(Vec3 at, double radius, int life, int delay, ClientEnderFx.Rgba color) {
            this.at = at;
            this.radius = radius;
            this.life = Math.max(1, life);
            this.delay = delay;
            this.color = color;
        }

        @Override
        public boolean tick(ClientLevel level) {
            // Lives for its delay plus its life.
            return ++age >= life + delay;
        }

        @Override
        public void renderGlow(ClientEnderFx.Geo g, float partialTick) {
            // Progress stays below zero until the delay has passed; nothing is drawn before then
            // or once it reaches 1.
            float f = (age + partialTick - delay) / life;
            if (f <= 0f || f >= 1f) return;
            // Eases out from 3 blocks to 3 + radius as it fades.
            double r = 3.0 + radius * ClientEnderFx.easeOut(f);
            g.billboardRing(at, r, r, 1.0 + 3.0 * f, color.alpha(0.6f * (1f - f)), 72);
        }
    }

    /** A trail of light behind him as he dives, back toward where the dive began. */
    private static final class Dive implements ClientEnderFx.Effect {
        private final int colossus;
        private final Vec3 from;
        private final int total;
        private int age;

        private Dive(int colossus, Vec3 from, int total) {
            this.colossus = colossus;
            // Stored as his centre, half his height above the feet the payload gives, to match
            // centre().
            this.from = from.add(0.0, HEIGHT * 0.5, 0.0);
            this.total = total;
        }

        private Vec3 centre(float partialTick) {
            EnderColossusEntity c = colossus(colossus);
            // Null once he is gone, which stops both the particles and the trail.
            return c == null ? null : c.getPosition(partialTick).add(0.0, HEIGHT * 0.5, 0.0);
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            Vec3 c = centre(0f);
            if (c != null) {
                for (int i = 0; i < 16; i++) {
                    ClientEnderFx.particle(level, i % 3 == 0 ? ParticleTypes.END_ROD : ParticleTypes.REVERSE_PORTAL,
                            c.x + ClientEnderFx.spread(6.0), c.y + ClientEnderFx.spread(24.0), c.z + ClientEnderFx.spread(6.0),
                            0.0, 0.3, 0.0);
                }
                ClientEnderFx.shakeAtLeast(ClientEnderFx.near(c, 90.0) * 0.35f);
            }
            // Lasts two ticks past its total, though the trail stops being drawn after the total.
            return age >= total + 2;
        }

        @Override
        public void renderGlow(ClientEnderFx.Geo g, float partialTick) {
            Vec3 c = centre(partialTick);
            if (c == null || age > total) return;
            float f = Mth.clamp((age + partialTick) / total, 0f, 1f);
            Vec3 back = from.subtract(c);
            // The trail reaches at most 80 blocks behind him.
            double length = Math.min(80.0, back.length());
            // Skipped while he is within a block of the start.
            if (length < 1.0) return;
            Vec3 dir = back.normalize();
            // The violet trail spans the full length and the magenta core 60% of it, both fading
            // toward the far end.
            g.streak(c, c.add(dir.scale(length)), 15.0, 0.8, ClientEnderFx.GLOW_VIOLET.alpha(0.5f), ClientEnderFx.GLOW_VIOLET.alpha(0f));
            g.streak(c, c.add(dir.scale(length * 0.6)), 5.5, 0.3, ClientEnderFx.GLOW_MAGENTA.alpha(0.8f), ClientEnderFx.GLOW_MAGENTA.alpha(0f));
            // The flare sits 10 blocks ahead of his centre, away from the trail, and grows from 12
            // to 20.
            g.flare(c.subtract(dir.scale(10.0)), 12.0 + 8.0 * f, ClientEnderFx.GLOW_PALE.alpha(0.6f));
        }
    }

    /**
     * His death: forty ticks of everything falling into a swelling void at his chest, then a blast
     * of light whose sound follows by the distance.
     */
    private static final class Death implements ClientEnderFx.Effect {
        private static final int FALL = 40;
        private final Vec3 chest;
        private int age;

        private Death(Vec3 chest) {
            this.chest = chest;
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            // Ticks 1 to 39 pull particles in, darken and shake the view; tick 40 sets off the
            // blast once and ends the effect.
            if (age < FALL) {
                for (int i = 0; i < 30; i++) {
                    Vec3 d = ClientEnderFx.randomDirection().scale(10.0 + ClientEnderFx.RANDOM.nextDouble() * 30.0);
                    ClientEnderFx.particle(level, i % 2 == 0 ? ParticleTypes.PORTAL : ParticleTypes.ENCHANT,
                            chest.x, chest.y, chest.z, d.x, d.y, d.z);
                }
                ClientEnderFx.darkAtLeast(0.7f * ClientEnderFx.near(chest, 200.0));
                ClientEnderFx.shakeAtLeast(0.5f * ClientEnderFx.near(chest, 140.0));
            } else if (age == FALL) {
                // Closeness is measured within 300 blocks; the flash never falls below 0.3 ×
                // flashScale, nor the shake below 0.3.
                float near = ClientEnderFx.near(chest, 300.0);
                ClientEnderFx.flashAtLeast((0.3f + 0.6f * near) * ClientEnderFx.flashScale());
                ClientEnderFx.shakeAtLeast(0.3f + 1.2f * near);
                for (int i = 0; i < 6; i++) {
                    ClientEnderFx.particle(level, ParticleTypes.EXPLOSION_EMITTER, chest.x + ClientEnderFx.spread(10.0),
                            chest.y + ClientEnderFx.spread(10.0), chest.z + ClientEnderFx.spread(10.0), 0, 0, 0);
                }
                for (int i = 0; i < 240; i++) {
                    Vec3 d = ClientEnderFx.randomDirection();
                    double s = 1.0 + ClientEnderFx.RANDOM.nextDouble() * 2.5;
                    ClientEnderFx.particle(level, i % 2 == 0 ? ParticleTypes.END_ROD : ParticleTypes.REVERSE_PORTAL,
                            chest.x, chest.y, chest.z, d.x * s, d.y * s, d.z * s);
                }
                // His feet: the ground under his chest, found by groundY with the height CHEST
                // below it, as in roar.
                Vec3 feet = new Vec3(chest.x, ClientEnderFx.groundY(level, chest.x, chest.z, chest.y - CHEST), chest.z);
                ClientEnderFx.add(new ClientEnderFx.Ring(feet, 80f, 3.0f, 1.0f));
                ClientEnderFx.add(new Burst(chest, 120.0, 36));
                ClientEnderFx.add(new ClientEnderFx.Flare(chest, 30.0, 24, ClientEnderFx.GLOW_WHITE).light());
                ClientEnderFx.delayedSound(chest, SoundEvents.LIGHTNING_BOLT_THUNDER, 30f, 0.4f);
                ClientEnderFx.delayedSound(chest, SoundEvents.WARDEN_SONIC_BOOM, 30f, 0.5f);
                ClientEnderFx.easeDarkness(60);
            }
            return age >= FALL;
        }

        @Override
        public void renderVoid(ClientEnderFx.Geo g, float partialTick) {
            float f = Mth.clamp((age + partialTick) / FALL, 0f, 1f);
            // Swells to ten blocks three quarters through, then falls in on itself.
            double r = f < 0.75f ? 10.0 * ClientEnderFx.smooth(f / 0.75f) : 10.0 * (1f - f) * 4f;
            // At f = 0.875 the second branch gives 10 × 0.125 × 4 = 5; the half block added keeps
            // a small sphere even at the very end.
            g.voidSphere(chest, r + 0.5);
        }

        @Override
        public void renderGlow(ClientEnderFx.Geo g, float partialTick) {
            float f = Mth.clamp((age + partialTick) / FALL, 0f, 1f);
            g.flare(chest, 30.0 * f, ClientEnderFx.GLOW_VIOLET.alpha(0.4f));
            // The white ring shrinks from 14 to 2 blocks as it brightens.
            g.billboardRing(chest, 12.0 * (1f - f) + 2.0, 12.0 * (1f - f) + 2.0, 1.0, ClientEnderFx.GLOW_WHITE.alpha(0.9f * f), 48);
        }
    }

    /** A gate opening in the ground where a giant will answer his call, closing once it is through. */
    private static final class Summon implements ClientEnderFx.Effect {
        /**
         * Ticks the gate takes to close once it has fully opened.
         */
        private static final int CLOSE = 12;
        private final Vec3 at;
        private final int ticks;
        private int age;

        private Summon(Vec3 at, int ticks) {
            this.at = at;
            this.ticks = ticks;
        }

        private double radius(float t) {
            // Opens to 9 blocks over the given ticks; after that it shrinks by the eased share of
            // CLOSE that has passed, reaching zero at ticks + CLOSE.
            double open = 9.0 * ClientEnderFx.smooth(t / ticks);
            return t <= ticks ? open : open * (1.0 - ClientEnderFx.smooth((t - ticks) / CLOSE));
        }

        @Override
        public boolean tick(ClientLevel level) {
            age++;
            double r = radius(age);
            for (int i = 0; i < 8; i++) {
                double angle = ClientEnderFx.RANDOM.nextDouble() * Math.PI * 2.0;
                ClientEnderFx.particle(level, ParticleTypes.REVERSE_PORTAL, at.x + Math.cos(angle) * r,
                        at.y + 0.2, at.z + Math.sin(angle) * r, 0.0, 0.3 + ClientEnderFx.RANDOM.nextDouble() * 0.5, 0.0);
            }
            // Ends when the closing is done, at ticks + CLOSE.
            return age >= ticks + CLOSE;
        }

        @Override
        public void renderVoid(ClientEnderFx.Geo g, float partialTick) {
            g.voidDisc(at.add(0.0, 0.1, 0.0), ClientEnderFx.Geo.UP, radius(age + partialTick), 48);
        }

        @Override
        public void renderGlow(ClientEnderFx.Geo g, float partialTick) {
            float t = age + partialTick;
            double r = radius(t);
            // Nothing to draw once the gate has closed.
            if (r <= 0.05) return;
            Vec3 rim = at.add(0.0, 0.15, 0.0);
            g.softRing(rim, ClientEnderFx.Geo.UP, r, 1.0, ClientEnderFx.GLOW_MAGENTA.alpha(0.85f), 64);
            g.softRing(rim, ClientEnderFx.Geo.UP, r * 1.4, 0.6, ClientEnderFx.GLOW_VIOLET.alpha(0.4f), 64);
            // A violet column climbs to 30 blocks as the gate opens and stays at full height while
            // it closes.
            float rise = Mth.clamp(t / ticks, 0f, 1f);
            g.streak(at, at.add(0.0, 30.0 * rise, 0.0), r * 0.6, 0.3, ClientEnderFx.GLOW_VIOLET.alpha(0.45f * rise),
                    ClientEnderFx.GLOW_VIOLET.alpha(0f));
        }
    }
}
