/*
 * Turns nova and birth payloads from the network into client-side effects, held in two static
 * lists that belong to the current client level. The lists hold at most six novas and 64 birth
 * trails. Each client tick ages every nova, lets it raise the shared flash and spawn particles,
 * and keeps the strongest glow and shake across all novas. The previous value of each is kept, so
 * the render-time handlers can interpolate by partial tick. Level rendering runs after particles:
 * every sphere goes first and is flushed, then the other layers and the trails. The fog,
 * camera-angle and GUI handlers read the interpolated glow, shake and flash, and a level change or
 * logout clears everything.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.block.gem.GemShape;
import com.welnorex.divinity.network.WhiteNovaBirthPayload;
import com.welnorex.divinity.network.WhiteNovaFxPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/*
 * Client-side visuals for the white nova: the body with its pillar and heartbeats, the streaks
 * and falling motes, the burst with its shell and ground wave, and the trails of the entities it
 * throws. Also drives the screen glow, the white flash, the fog tint and a camera shake.
 *
 * Particles respect the particle setting: none on Minimal, fewer on Decreased.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientWhiteNova {

    /**
     * Ticks a nova lives after its burst ends; end() adds it to the three phase lengths to find
     * when the nova is dropped.
     */
    private static final int AFTERGLOW = 100;
    /**
     * Cap on novas alive at once; handle evicts the oldest entry when a new one would exceed it.
     */
    private static final int MOST = 6;
    /**
     * JOML's default Matrix4f is the identity; it is passed wherever vertices are already given
     * relative to the camera, so no further transform applies.
     */
    private static final Matrix4f IDENTITY = new Matrix4f();

    /**
     * Ordered oldest first, so removing index 0 evicts the oldest nova.
     */
    private static final List<Nova> NOVAS = new ArrayList<>();
    /**
     * Birth trails, also oldest first; born caps the list at 64.
     */
    private static final List<Birth> BIRTHS = new ArrayList<>();

    /**
     * The level the lists were filled for; any mismatch with the current level wipes them through
     * forget before anything else runs.
     */
    @Nullable
    private static ClientLevel lastLevel;
    /**
     * Each effect keeps this tick's value and last tick's value so handlers can lerp between them
     * by partial tick; forget zeroes all six together.
     */
    private static float flash;
    private static float flashBefore;
    private static float glow;
    private static float glowBefore;
    /**
     * Shake strength before the screen-effect option is applied; onCameraAngles multiplies it in.
     */
    private static float shake;
    private static float shakeBefore;

    private ClientWhiteNova() {
    }

    /**
     * Binds the lists to the current level first, so novas from a previous level are never kept
     * alongside new ones.
     */
    public static void handle(WhiteNovaFxPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        if (level != lastLevel) {
            forget();
            lastLevel = level;
        }
        // At six novas the oldest is dropped; the new one is always added.
        if (NOVAS.size() >= MOST) {
            NOVAS.remove(0);
        }
        // A fresh seed per nova gives each one its own layout of rays, streaks, rain, sparks and
        // motes.
        NOVAS.add(new Nova(payload, level.random.nextLong()));
    }

    /**
     * Births are ignored until handle or a tick has bound lastLevel to the current level, so a
     * trail never outlives a level change.
     */
    public static void born(WhiteNovaBirthPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || level != lastLevel) {
            return;
        }
        // Same eviction rule as the nova list, with a cap of 64 trails.
        if (BIRTHS.size() >= 64) {
            BIRTHS.remove(0);
        }
        BIRTHS.add(new Birth(payload.entityId(), payload.from()));
        // Mark the nova the entity came from, if one is close enough, so it flashes a ring.
        Nova greatest = null;
        // Nearest nova by squared distance from its core to the birth point; the limit of 4.0
        // below means within 2 blocks, so a birth 1.5 blocks away (2.25) marks that nova and one 3
        // blocks away (9.0) marks none.
        double best = Double.MAX_VALUE;
        for (Nova nova : NOVAS) {
            double d = nova.core.distanceToSqr(payload.from());
            if (d < best) {
                best = d;
                greatest = nova;
            }
        }
        if (greatest != null && best < 4.0) {
            // Stored in ticks; render draws the birth ring for the 12 ticks after this value.
            greatest.lastBirth = greatest.age;
        }
    }

    /**
     * Leaves lastLevel alone; each caller sets it afterwards.
     */
    private static void forget() {
        NOVAS.clear();
        BIRTHS.clear();
        flash = flashBefore = glow = glowBefore = shake = shakeBefore = 0.0F;
    }

    /**
     * The level check must come first: a level change, including to null, resets state and skips
     * this tick entirely, so nothing from the old level is aged.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level != lastLevel) {
            forget();
            lastLevel = level;
            return;
        }
        // While paused neither the values nor their previous copies move, so the interpolated
        // effects hold steady.
        if (minecraft.isPaused()) {
            return;
        }
        // The flash decays by 12% a tick before novas can raise it again, and snaps to zero below
        // 0.004; a burst flash of 0.95 takes about 43 ticks to clear.
        flashBefore = flash;
        flash = flash < 0.004F ? 0.0F : flash * 0.88F;
        // Previous values are saved before glow and shake are recomputed below, so the render
        // handlers lerp from last tick's value.
        glowBefore = glow;
        shakeBefore = shake;

        // With nothing active, glow and shake drop straight to zero; their saved copies still hold
        // last tick's values, so one tick of fade remains.
        if (level == null || (NOVAS.isEmpty() && BIRTHS.isEmpty())) {
            glow = 0.0F;
            shake = 0.0F;
            return;
        }
        // Camera position drives the distance falloff of glow, shake, flash and particle culling.
        Vec3 eye = minecraft.gameRenderer.getMainCamera().getPosition();
        float g = 0.0F;
        float s = 0.0F;
        for (Iterator<Nova> iterator = NOVAS.iterator(); iterator.hasNext(); ) {
            Nova nova = iterator.next();
            // Age rises before tick, so a nova's first tick runs at age 1.
            nova.age++;
            nova.tick(level, minecraft, eye);
            // The strongest nova sets glow and shake; values from several novas are never summed.
            g = Math.max(g, nova.glowFor(eye, nova.age));
            s = Math.max(s, nova.shakeFor(eye, nova.age));
            // Removal comes after this tick's contribution, so a nova's final tick still counts.
            if (nova.age > nova.end()) {
                iterator.remove();
            }
        }
        glow = g;
        shake = s;
        // A birth stays only while its tick reports it still has something to draw.
        BIRTHS.removeIf(birth -> !birth.tick(level));
    }

    /**
     * Skips every stage but the one after particles, and skips the work when nothing is active.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || (NOVAS.isEmpty() && BIRTHS.isEmpty())) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || level != lastLevel) {
            return;
        }
        // Interpolation uses the game-time partial tick, the same value the GUI handler reads.
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Camera cam = event.getCamera();
        Vec3 camera = cam.getPosition();
        // The camera reports a left vector, so it is negated to get right; the look vector is
        // negated to point back towards the viewer.
        Vector3f right = new Vector3f(cam.getLeftVector()).negate();
        Vector3f up = new Vector3f(cam.getUpVector());
        Vector3f eye = new Vector3f(cam.getLookVector()).negate();
        // Camera axes are copied into GemShape.View's arrays for WhiteHoleDraw.draw.
        GemShape.View view = new GemShape.View();
        view.eye[0] = eye.x;
        view.eye[1] = eye.y;
        view.eye[2] = eye.z;
        view.right[0] = right.x;
        view.right[1] = right.y;
        view.right[2] = right.z;
        view.up[0] = up.x;
        view.up[1] = up.y;
        view.up[2] = up.z;
        double seconds = GemDraw.seconds(partialTick);
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();

        // Pass one: every body's sphere, flushed before anything else is drawn.
        for (Nova nova : NOVAS) {
            // Each sphere is submitted with the first drawing flag set; render later calls draw
            // with the other flag for the remaining layers.
            nova.renderSphere(buffers, view, camera, seconds, partialTick);
        }
        // Flushing here submits the spheres of all novas before any nova's other layers or trails
        // are queued.
        buffers.endBatch(WhiteHoleDraw.Types.SPHERE);
        // Pass two: the rest of each nova, then the birth trails.
        for (Nova nova : NOVAS) {
            // Each nova draws its own light geometry; birth trails are added to the same light
            // buffer afterwards.
            nova.render(level, buffers, view, right, up, camera,
                    seconds, partialTick);
        }
        if (!BIRTHS.isEmpty()) {
            VertexConsumer light = buffers.getBuffer(WhiteHoleDraw.Types.LIGHT);
            for (Birth birth : BIRTHS) {
                birth.render(level, light, right, up, camera, partialTick);
            }
        }
        // Both render types are flushed at the end of the stage, so nothing queued here is left
        // for a later batch.
        buffers.endBatch(WhiteHoleDraw.Types.SPHERE);
        buffers.endBatch(WhiteHoleDraw.Types.LIGHT);
    }

    @SubscribeEvent
    public static void onFogColour(ViewportEvent.ComputeFogColor event) {
        // Interpolated glow; below 0.003 the fog is left untouched.
        float g = Mth.lerp((float) event.getPartialTick(), glowBefore, glow);
        if (g <= 0.003F) {
            return;
        }
        // Tint the fog towards the body's warm white.
        float k = 0.60F * g;
        // Each channel moves a fraction k of the way to the target; at full glow k is 0.6, so red
        // moves 60% of the way to 1.0.
        event.setRed(Mth.lerp(k, event.getRed(), 1.0F));
        event.setGreen(Mth.lerp(k, event.getGreen(), 0.95F));
        event.setBlue(Mth.lerp(k, event.getBlue(), 0.80F));
    }

    /**
     * Camera shake scaled by the player's screen-effect option; at zero scale no shake is applied.
     */
    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft minecraft = Minecraft.getInstance();
        float s = Mth.lerp((float) event.getPartialTick(), shakeBefore, shake)
                * minecraft.options.screenEffectScale().get().floatValue();
        if (s <= 0.002F || minecraft.level == null) {
            return;
        }
        // Angles only, smooth and slow: the camera position is left alone.
        double time = minecraft.level.getGameTime() + event.getPartialTick();
        // Sums of sines at unrelated rates, so the wobble does not repeat in an obvious pattern;
        // roll peaks at 1.65 times s, pitch at 0.7 and yaw at 0.6.
        event.setRoll(event.getRoll() + (float) (Math.sin(time * 0.71) + 0.5 * Math.sin(time * 1.93)) * 1.1F * s);
        event.setPitch(event.getPitch() + (float) (Math.sin(time * 1.27 + 1.0) * 0.7 * s));
        event.setYaw(event.getYaw() + (float) (Math.sin(time * 1.09 + 2.0) * 0.6 * s));
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Pre event) {
        // Glow is scaled by the screen-effect option and the flash by ClientEnderFx.flashScale(),
        // so the two overlays can be weakened separately.
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float scale = Minecraft.getInstance().options.screenEffectScale().get().floatValue();
        float g = Mth.lerp(partialTick, glowBefore, glow) * scale;
        float w = Mth.lerp(partialTick, flashBefore, flash) * ClientEnderFx.flashScale();
        // The 0.004 threshold matches the one the tick uses to snap the flash to zero.
        if (g <= 0.004F && w <= 0.004F) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        if (g > 0.004F) {
            // A warm wash over the whole screen, stronger at the top and bottom edges.
            graphics.fill(0, 0, width, height,
                    ((int) (Mth.clamp(g * 0.10F, 0.0F, 1.0F) * 255) << 24) | 0xFFF2D6);
            // Edge bands take a quarter of the screen height but never less than 8 pixels.
            int band = Math.max(8, height / 4);
            // Alpha is packed into the top byte; at full glow the wash has alpha 25 and the edge
            // colour 96 out of 255.
            int edge = ((int) (Mth.clamp(g * 0.38F, 0.0F, 1.0F) * 255) << 24) | 0xFFD98A;
            // The top band fades from the edge colour at the top to transparent; the bottom band
            // runs the other way.
            graphics.fillGradient(0, 0, width, band, edge, 0x00FFD98A);
            graphics.fillGradient(0, height - band, width, height, 0x00FFD98A, edge);
        }
        if (w > 0.004F) {
            // The flash: near-white over everything.
            graphics.fill(0, 0, width, height, ((int) (Mth.clamp(w, 0.0F, 1.0F) * 235) << 24) | 0xFFF8EA);
        }
    }

    /**
     * Also clears lastLevel, so the next level seen is treated as new.
     */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        forget();
        lastLevel = null;
    }

    /** One nova's visuals, from rising to afterglow. */
    private static final class Nova {
        /**
         * Kind 1 selects the larger set of constants throughout: size, beat, beam, counts and
         * radii.
         */
        private final boolean great;
        /**
         * Seat is the ground point the body rises from; core is where it stops, and rise is the
         * height between them.
         */
        private final Vec3 seat;
        private final Vec3 core;
        private final double rise;
        /**
         * Half a block below the seat; ground falls back to this height and the pillar starts from
         * it.
         */
        private final double groundY;
        /**
         * Phase lengths in ticks, forced to at least 1 because time is divided by each of them.
         */
        private final int grow;
        private final int pour;
        private final int burst;
        /**
         * Radius the burst shell and ground wave reach when the burst ends; also the unit for
         * distance falloff.
         */
        private final double reach;
        /**
         * Radius of the ground effects (streak landings, rain, motes), at least 4 blocks.
         */
        private final double life;
        private final float size;
        /**
         * Ticks between heartbeats during the pour.
         */
        private final int beat;
        /**
         * Height of the pillar above the heart; motes climb 70% of it.
         */
        private final double beam;
        /**
         * A random offset handed to WhiteHoleDraw.draw so two novas do not look the same.
         */
        private final double phase;
        // direction x, y, z, length scale
        private final float[][] rays;
        // start tick, angle, radius, sway, arc height, ground level (measured on first use)
        private final double[][] streaks;
        /**
         * Ticks a streak takes to fly from the body to its landing spot.
         */
        private final int streakTicks;
        // x, z, phase, fall speed, colour kind
        private final double[][] rain;
        /**
         * Unit direction x, y, z, a speed scale from 0.4 to 1.0, and a colour kind from 0 to 2.
         */
        private final float[][] sparks;
        // angle, radius, colour kind, rise speed, ground level (measured on first use)
        private final double[][] motes;
        int age;
        /**
         * Starts far in the past so the birth-ring test fails until a birth actually marks this
         * nova.
         */
        int lastBirth = Integer.MIN_VALUE / 2;
        /** Ground heights cached per ring radius and heading. */
        private double[][] polar;
        /**
         * Age at which each ring row of polar was last measured.
         */
        private int[] polarAt;
        /**
         * Headings per cached ring; groundBand steps through it with a stride of 2 or 1, so 192
         * must divide evenly by its segment counts.
         */
        private static final int ANGLES = 192;

        /**
         * Every random array below comes from one seed in a fixed order; reordering or adding
         * draws changes the layout of every later array.
         */
        Nova(WhiteNovaFxPayload p, long seed) {
            this.great = p.kind() == 1;
            this.seat = p.seat();
            this.core = p.core();
            // Can be smaller than nominal when the body was stopped short; size below is then
            // reduced.
            this.rise = p.core().y - p.seat().y;
            this.groundY = p.seat().y - 0.5;
            this.grow = Math.max(1, p.grow());
            this.pour = Math.max(1, p.pour());
            this.burst = Math.max(1, p.burst());
            this.reach = p.reach();
            this.life = Math.max(4.0F, p.life());
            float full = great ? 60.0F : 12.0F;
            // The reduced size is the one whose 0.19 radius factor, as used in renderSphere, gives
            // 0.8 times rise plus 1.5; a small body that rose 1 block gets size 10.5 instead of
            // 12.
            double nominal = great ? 40.0 : 8.0;
            // A body that could not rise to its full height is shrunk to fit the room it had.
            this.size = rise < nominal - 0.5
                    ? Math.min(full, (float) Math.max(1.0, (rise + 1.5) * 0.8 / 0.19))
                    : full;
            this.beat = great ? 30 : 20;
            this.beam = great ? 320.0 : 140.0;
            this.streakTicks = great ? 46 : 26;
            // A private random source, so the layout is fixed at creation and does not depend on
            // level.random during rendering.
            RandomSource random = RandomSource.create(seed);
            this.phase = random.nextDouble() * 10.0;

            // z is drawn from -0.6 to 1.0, so most rays lean upward; r completes a unit vector,
            // and the fourth value scales length and width from 0.6 to 1.0.
            this.rays = new float[great ? 28 : 18][];
            for (int i = 0; i < rays.length; i++) {
                double z = random.nextDouble() * 1.6 - 0.6;
                double a = random.nextDouble() * Math.PI * 2.0;
                double r = Math.sqrt(1.0 - z * z);
                rays[i] = new float[]{(float) (r * Math.cos(a)), (float) z, (float) (r * Math.sin(a)),
                        0.6F + 0.4F * random.nextFloat()};
            }
            // The start tick falls anywhere in the pour; the sqrt gives an even spread by area
            // between 0.2 and 1.0 times life; the sway is 0.7 to 1.6 radians in either direction;
            // the arc height scales with rise but uses at least 4.
            this.streaks = new double[great ? 640 : 170][];
            for (int i = 0; i < streaks.length; i++) {
                streaks[i] = new double[]{random.nextDouble() * pour, random.nextDouble() * Math.PI * 2.0,
                        Math.sqrt(0.04 + 0.96 * random.nextDouble()) * life,
                        (random.nextBoolean() ? 1.0 : -1.0) * (0.7 + random.nextDouble() * 0.9),
                        (0.15 + random.nextDouble() * 0.35) * Math.max(4.0, rise),
                        Double.NaN};
            }
            // Drops are spread evenly over a disc of 1.1 times life, each with its own phase, a
            // fall speed of 0.035 to 0.085 blocks per tick and a colour kind.
            this.rain = new double[great ? 420 : 140][];
            for (int i = 0; i < rain.length; i++) {
                double a = random.nextDouble() * Math.PI * 2.0;
                double r = Math.sqrt(random.nextDouble()) * life * 1.1;
                rain[i] = new double[]{seat.x + Math.cos(a) * r, seat.z + Math.sin(a) * r,
                        random.nextDouble(), 0.035 + random.nextDouble() * 0.05, random.nextInt(3)};
            }
            // z uniform in -1 to 1 with a uniform angle places directions evenly over the whole
            // sphere.
            this.sparks = new float[great ? 520 : 200][];
            for (int i = 0; i < sparks.length; i++) {
                double z = random.nextDouble() * 2.0 - 1.0;
                double a = random.nextDouble() * Math.PI * 2.0;
                double r = Math.sqrt(1.0 - z * z);
                sparks[i] = new float[]{(float) (r * Math.cos(a)), (float) z, (float) (r * Math.sin(a)),
                        0.4F + 0.6F * random.nextFloat(), random.nextInt(3)};
            }
            // Motes sit evenly by area within the life radius, with a rise speed of 0.6 to 1.4;
            // their ground height starts as NaN.
            this.motes = new double[great ? 180 : 60][];
            for (int i = 0; i < motes.length; i++) {
                motes[i] = new double[]{random.nextDouble() * Math.PI * 2.0,
                        Math.sqrt(random.nextDouble()) * life, random.nextInt(3),
                        0.6 + random.nextDouble() * 0.8, Double.NaN};
            }
        }

        /**
         * Total lifetime in ticks; with grow 40, pour 200 and burst 60 a nova is dropped once its
         * age passes 400.
         */
        int end() {
            return grow + pour + burst + AFTERGLOW;
        }

        /**
         * Smoothstep from seat height to core height over the grow phase, then held at the core
         * because f is clamped.
         */
        private double heartY(float time) {
            double f = Mth.clamp(time / grow, 0.0, 1.0);
            f = f * f * (3.0 - 2.0 * f);
            return seat.y + rise * f;
        }

        /** 1 on each beat, decaying until the next. 0 outside the pour phase. */
        private float beating(float time) {
            // With beat 20, eight ticks after a beat the value is exp(-2), about 0.14; before the
            // pour and from the burst on it is 0.
            float t = time - grow;
            float b = t - pour;
            return t >= 0.0F && b < 0.0F ? (float) Math.exp(-((t % beat) / 4.0)) : 0.0F;
        }

        /** The body's size and the two shading values handed to its drawing. */
        private float[] look(float time, float beating) {
            // Returns size, then the two values passed to WhiteHoleDraw.draw as its eighth and
            // fourth arguments, in that order of index (1, then 2).
            float t = time - grow;
            float b = t - pour;
            if (t < 0.0F) {
                // Rising: small and faint, growing towards half size.
                float g = ease(time / grow);
                // Size runs from 1 to 55% of full over the grow phase.
                return new float[]{Mth.lerp(g, 1.0F, size * 0.55F), 1.0F + 0.20F * g, 1.0F};
            }
            if (b < 0.0F) {
                // Pouring: swelling to full size, pulsing with each beat.
                float s = ease(t / (pour * 0.4F));
                // Size reaches full over the first 40% of the pour, and each beat adds up to 6%.
                return new float[]{Mth.lerp(s, size * 0.55F, size) * (1.0F + 0.06F * beating),
                        1.2F + 0.4F * s + 0.30F * beating, 1.0F + 0.5F * s};
            }
            // Burst: a quick swell, then shrinking away.
            float pop = b < 4.0F ? (float) Math.sin(b / 4.0F * Math.PI / 2.0) : 1.0F;
            // The body swells to 1.45 times size over 4 ticks, then shrinks over the next 22 and
            // reaches zero 26 ticks into the burst.
            float spent = Mth.clamp((b - 4.0F) / 22.0F, 0.0F, 1.0F);
            return new float[]{size * (1.0F + 0.45F * pop) * (float) Math.pow(1.0F - spent, 1.5),
                    2.2F * (1.0F - spent) + 0.2F, 1.5F};
        }

        /** Draws the body's sphere; skipped while it is too small or the camera is inside it. */
        void renderSphere(MultiBufferSource.BufferSource buffers, GemShape.View view, Vec3 camera,
                double seconds, float partialTick) {
            // Sphere size and shading are worked out from the same interpolated time as render, so
            // both passes agree.
            float time = age + partialTick;
            float[] look = look(time, beating(time));
            // Tiny or vanished bodies are skipped; the same 0.05 test guards the second pass.
            if (look[0] <= 0.05F) {
                return;
            }
            Vec3 heart = new Vec3(seat.x, heartY(time), seat.z);
            // Skipped when the camera is within 1.25 times the body's radius; a size-12 body is
            // skipped within 2.85 blocks.
            if (camera.distanceTo(heart) < 0.19 * look[0] * 1.25) {
                return;
            }
            // A fresh pose translated to the heart relative to the camera; nothing else is pushed
            // onto it.
            PoseStack pose = new PoseStack();
            pose.translate((float) (heart.x - camera.x), (float) (heart.y - camera.y),
                    (float) (heart.z - camera.z));
            WhiteHoleDraw.draw(seconds, phase, look[0], look[2], pose, buffers, view, look[1], true, false);
        }

        /** How strongly this nova shines at the given time. */
        private float presence(float time) {
            // Ramps from 0 to 0.35 while rising, to 1 over the first 40% of the pour, holds 1
            // during the burst, then fades to 0 over 60 ticks of afterglow.
            float t = time - grow;
            float b = t - pour;
            if (t < 0.0F) {
                return 0.35F * ease(time / grow);
            }
            if (b < 0.0F) {
                return 0.35F + 0.65F * ease(t / (pour * 0.4F));
            }
            if (b < burst) {
                return 1.0F;
            }
            return Math.max(0.0F, 1.0F - (b - burst) / 60.0F);
        }

        /** 1 within reach, dropping to nothing at two and a half times the reach. */
        private float nearness(Vec3 eye) {
            // With reach 20, a viewer 35 blocks from the core gets 0.5 and one 50 or more blocks
            // away gets 0.
            double d = eye.distanceTo(core);
            return d <= reach ? 1.0F : (float) Mth.clamp(1.0 - (d - reach) / (reach * 1.5), 0.0, 1.0);
        }

        /** Screen glow from this nova: how bright it is, and how close. */
        float glowFor(Vec3 eye, float time) {
            // Presence times nearness; a nova at full presence seen from 35 blocks with reach 20
            // gives 0.5.
            return presence(time) * nearness(eye);
        }

        /**
         * During the pour, shake follows 0.22 times presence; from the burst on, a 0.9 jolt falls
         * linearly to zero over 40 ticks, and the larger of the two is kept.
         */
        float shakeFor(Vec3 eye, float time) {
            float b = time - grow - pour;
            float s = time >= grow && b < 0.0F ? 0.22F * presence(time) : 0.0F;
            // The burst shakes hardest, fading over two seconds.
            if (b >= 0.0F && b < 40.0F) {
                s = Math.max(s, 0.9F * (1.0F - b / 40.0F));
            }
            return s * nearness(eye);
        }

        /** Raises the screen flash and spawns this tick's particles. */
        void tick(ClientLevel level, Minecraft minecraft, Vec3 eye) {
            // Works in whole ticks; near is distance from the core in units of reach.
            int t = age - grow;
            int b = t - pour;
            double near = eye.distanceTo(core) / reach;
            if (b < 0 && b >= -30) {
                // A faint flash building over the last second and a half before the burst.
                float s = (30 + b) / 30.0F;
                // Over the 30 ticks before the burst the flash grows with the square of progress,
                // at full strength within 0.3 reach and none past 1.3 reach.
                flash = Math.max(flash,
                        (float) (0.25 * s * s * Mth.clamp(1.3 - near, 0.0, 1.0)));
            }
            // At reach 0.9 the burst flash is 0.95 times 0.5 to the 0.6, about 0.63; it always
            // counts within 0.4 reach and vanishes from 1.4 reach out.
            if (b == 0) {
                // The burst itself.
                flash = Math.max(flash, (float) (0.95 * Math.pow(Mth.clamp(1.4 - near, 0.0, 1.0), 0.6)));
            }

            // The flash has already been raised above, so the Minimal setting removes particles
            // but not the flash.
            ParticleStatus status = minecraft.options.particles().get();
            // Particles run from the start of the pour through the tick on which b equals burst.
            if (status == ParticleStatus.MINIMAL || t < 0 || b > burst) {
                return;
            }
            boolean fewer = status == ParticleStatus.DECREASED;
            RandomSource random = level.random;
            // Sparkles where each streak lands.
            if (b < 0 || age < grow + pour + streakTicks) {
                for (double[] streak : streaks) {
                    if ((int) streak[0] + streakTicks != t) {
                        continue;
                    }
                    double x = seat.x + Math.cos(streak[1]) * streak[2];
                    double z = seat.z + Math.sin(streak[1]) * streak[2];
                    // Horizontal distance only; landings more than 48 blocks away are skipped, and
                    // Decreased drops half at random.
                    if (eye.distanceToSqr(x, eye.y, z) > 48.0 * 48.0 || (fewer && random.nextBoolean())) {
                        continue;
                    }
                    double y = ground(level, x, z) + 0.3;
                    level.addParticle(ParticleTypes.HAPPY_VILLAGER, x, y, z, 0.0, 0.0, 0.0);
                    level.addParticle(ParticleTypes.HAPPY_VILLAGER, x + random.nextGaussian() * 0.4,
                            y + 0.3, z + random.nextGaussian() * 0.4, 0.0, 0.0, 0.0);
                }
            }
            // Cherry leaves falling around a viewer standing inside the area.
            if (b < burst && eye.distanceToSqr(seat.x, eye.y, seat.z) < life * life * 1.69) {
                // 1.69 is 1.3 squared, so the viewer must be within 1.3 times life horizontally;
                // integer halving leaves 2 or 1 leaves per tick on Decreased.
                int n = (great ? 4 : 3) / (fewer ? 2 : 1);
                for (int i = 0; i < n; i++) {
                    level.addParticle(ParticleTypes.CHERRY_LEAVES,
                            eye.x + random.nextGaussian() * 9.0,
                            eye.y + 5.0 + random.nextDouble() * 6.0,
                            eye.z + random.nextGaussian() * 9.0, 0.0, 0.0, 0.0);
                }
            }
            // After the burst: leaves along the wave front, with some sparkles inside the life radius.
            if (b < 0) {
                // Everything below runs only from the burst on.
                return;
            }
            int count = (great ? 16 : 7) / (fewer ? 2 : 1);
            // The same wave radius the shell uses in render, so the leaves ride its front.
            double wave = reach * b / burst;
            for (int i = 0; i < count; i++) {
                double a = random.nextDouble() * Math.PI * 2.0;
                // Particles fall up to 6 or 2.5 blocks behind the front; ones that would land
                // within half a block of the seat are dropped.
                double r = wave - random.nextDouble() * (great ? 6.0 : 2.5);
                if (r < 0.5) {
                    continue;
                }
                double x = seat.x + Math.cos(a) * r;
                double z = seat.z + Math.sin(a) * r;
                if (eye.distanceToSqr(x, eye.y, z) > 96.0 * 96.0) {
                    continue;
                }
                double y = ground(level, x, z) + 0.2;
                // Inside the life radius one in four is a sparkle; beyond it all are leaves,
                // drifting up slowly.
                level.addParticle(r <= life && random.nextInt(4) == 0 ? ParticleTypes.HAPPY_VILLAGER
                        : ParticleTypes.CHERRY_LEAVES, x, y, z, 0.0, 0.05, 0.0);
            }
        }

        /** The ground under a ring position, re-measured at most every two seconds. */
        private double groundOn(ClientLevel level, double radius, int j) {
            // Rows are allocated once for whole radii from 0 to ceil(max(reach, life)) + 2; larger
            // radii reuse the outermost row.
            if (polar == null) {
                int rings = (int) Math.ceil(Math.max(reach, life)) + 3;
                polar = new double[rings][];
                polarAt = new int[rings];
            }
            int r = Mth.clamp((int) Math.round(radius), 0, polar.length - 1);
            // A row is measured on first use and again when older than 40 ticks, reusing its
            // array.
            if (polar[r] == null || age - polarAt[r] > 40) {
                double[] row = polar[r] == null ? new double[ANGLES] : polar[r];
                for (int k = 0; k < ANGLES; k++) {
                    double q = Math.PI * 2 * k / ANGLES;
                    row[k] = ground(level, seat.x + Math.cos(q) * r, seat.z + Math.sin(q) * r);
                }
                polar[r] = row;
                polarAt[r] = age;
            }
            // floorMod wraps any heading index, so index ANGLES reads heading 0.
            return polar[r][Math.floorMod(j, ANGLES)];
        }

        /** The surface at a column, or the seat's ground level when the heightmap is far off. */
        private double ground(ClientLevel level, double x, double z) {
            // Heights more than 24 blocks plus the rise away from the seat's ground are replaced
            // by it; with a rise of 10 the limit is 34 blocks.
            int h = level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(x), Mth.floor(z));
            return Math.abs(h - groundY) > 24.0 + Math.max(0.0, rise) ? groundY : h;
        }

        /**
         * Draws every layer except the sphere, in time order from the rising body to the afterglow
         * motes.
         */
        void render(ClientLevel level, MultiBufferSource.BufferSource buffers, GemShape.View view,
                Vector3f right, Vector3f up, Vec3 camera, double seconds, float partialTick) {
            float time = age + partialTick;
            float t = time - grow;
            float b = t - pour;
            Vec3 heart = new Vec3(seat.x, heartY(time), seat.z);
            PoseStack pose = new PoseStack();
            pose.translate((float) (heart.x - camera.x), (float) (heart.y - camera.y),
                    (float) (heart.z - camera.z));
            // Layers drawn with m are centred on the heart; others pass IDENTITY with
            // camera-relative points.
            Matrix4f m = pose.last().pose();

            // The body's remaining layers; its sphere was drawn in the first pass.
            float beating = beating(time);
            // Look is recomputed rather than shared with renderSphere, from the same time and
            // beat.
            float[] look = look(time, beating);
            float holeSize = look[0];
            if (holeSize > 0.05F) {
                WhiteHoleDraw.draw(seconds, phase, holeSize, look[2], pose, buffers, view,
                        look[1], false, true);
            }
            VertexConsumer light = buffers.getBuffer(WhiteHoleDraw.Types.LIGHT);

            // A ring flashing briefly after each birth.
            float sinceBirth = time - lastBirth;
            // The ring widens from half the body's size to its full size over 12 ticks while
            // fading out.
            if (sinceBirth >= 0.0F && sinceBirth < 12.0F) {
                float f = 1.0F - sinceBirth / 12.0F;
                WhiteHoleDraw.ring(light, m, right, up, 0.0F, holeSize * (0.5F + 0.5F * (1.0F - f)),
                        new float[]{1.0F, 1.0F, 0.95F, 0.7F * f},
                        new float[]{1.0F, 0.85F, 0.5F, 0.0F});
            }

            // The pillar with motes climbing it, fading out shortly after the burst.
            if (t >= 0.0F && b < 12.0F) {
                // Pillar width grows from 35% to 80% of the body radius over the first 40% of the
                // pour, and everything fades out over 12 ticks after the burst.
                float s = ease(t / (pour * 0.4F));
                float fade = b > 0.0F ? 1.0F - b / 12.0F : 1.0F;
                float width = size * 0.19F * (0.35F + 0.45F * s);
                float a = (0.4F + 0.45F * s + 0.15F * beating) * fade;
                // A wide, faint, warmer halo behind the bright core column.
                column(light, camera, heart, width * 3.0F, a * 0.35F, new float[]{1.0F, 0.86F, 0.5F});
                column(light, camera, heart, width, a, new float[]{1.0F, 0.98F, 0.9F});
                // Eight motes spaced an eighth of a cycle apart climb 70% of the beam, taking
                // about 167 ticks per climb for the great kind and 83 otherwise, and fade in and
                // out with a sine.
                for (int k = 0; k < 8; k++) {
                    double p = frac(time * (great ? 0.006 : 0.012) + k / 8.0);
                    double y = heart.y + p * beam * 0.7;
                    float[] at = {(float) (heart.x - camera.x), (float) (y - camera.y),
                            (float) (heart.z - camera.z)};
                    WhiteHoleDraw.mote(light, IDENTITY, right, up, at, width * 1.6F,
                            new float[]{1.0F, 0.95F, 0.8F, 0.7F * fade * (float) Math.sin(Math.PI * p)});
                }
            }

            // The heartbeats while the body pours.
            if (t >= 0.0F && b < 0.0F) {
                // Heartbeat visuals stop exactly when the burst starts.
                heartbeats(light, level, m, right, up, camera, t, holeSize);
            }
            // Streaks flying from the body out to the ground.
            if (t >= 0.0F && b < streakTicks * 1.35F + 2.0F) {
                // Streaks starting at the end of the pour still need 1.35 times streakTicks to fly
                // and land, hence this window plus two ticks.
                streaks(light, level, right, up, camera, heart, t);
            }
            // Coloured motes falling around the seat.
            if (t >= 0.0F && b < burst + 50.0F) {
                // Rain fades in over the first 40 ticks of the pour and out over 50 ticks after
                // the burst phase.
                float fade = Math.min(Mth.clamp(t / 40.0F, 0.0F, 1.0F),
                        b > burst ? 1.0F - (b - burst) / 50.0F : 1.0F);
                rain(light, right, up, camera, heart, time, fade);
            }

            // The layers below exist only from the burst on.
            if (b < 0.0F) {
                return;
            }

            // A glare swelling out from the burst.
            if (b < 30.0F) {
                // The glare starts at half the size and grows by a quarter of that per tick, with
                // alpha fading quadratically over 30 ticks.
                float g = 1.0F - b / 30.0F;
                float glare = size * 0.5F * (1.0F + b * 0.25F);
                WhiteHoleDraw.ring(light, m, right, up, 0.0F, glare,
                        new float[]{1.0F, 0.98F, 0.9F, 0.9F * g * g}, new float[]{1.0F, 0.85F, 0.5F, 0.0F});
            }
            // Short-lived rays from the burst.
            if (b < 26.0F) {
                // Rays stop at 26 ticks, the same moment the body shrinks to nothing in look.
                burstRays(light, m, camera, heart, b);
            }

            // The expanding shell and the wave it carries over the ground.
            if (b <= burst + 10.0F) {
                // The shell radius follows the same reach-times-progress as the particle wave; its
                // alpha is the square root of what remains, so it stays bright longer before
                // vanishing.
                float p = Math.min(1.0F, b / burst);
                double wave = reach * p;
                float a = b <= burst ? (float) Math.pow(1.0F - p, 0.5) : 0.0F;
                float after = b > burst ? 1.0F - (b - burst) / 10.0F : 1.0F;
                if (a > 0.01F) {
                    shell(light, heart, camera, wave, 0.55F * a, new float[]{1.0F, 0.95F, 0.82F});
                }
                // The bright band at the wave front, lingering faintly after the shell is gone.
                double width = great ? 7.0 : 3.0;
                // When the shell is gone at b equal to burst, ga is 0.85 times 0.25, about 0.21,
                // and reaches zero ten ticks later.
                float ga = 0.85F * Math.max(a, 0.25F * after) * after;
                groundBand(light, level, camera, wave, width, new float[]{1.0F, 0.97F, 0.86F, ga},
                        new float[]{0.7F, 1.0F, 0.55F, 0.0F}, width * 0.3);
                // A faint green band behind it, going no further than the life radius.
                if (wave > width) {
                    // Trails half a width behind the front but is capped at life, so with life
                    // smaller than reach it stops spreading.
                    double green = Math.min(wave - width * 0.5, life);
                    groundBand(light, level, camera, green, width * 1.6,
                            new float[]{0.72F, 1.0F, 0.6F, 0.3F * ga}, new float[]{0.7F, 1.0F, 0.55F, 0.0F},
                            width * 0.4);
                }
            }

            // Sparks thrown out fast, slowing as they go.
            if (b < 70.0F) {
                // Sparks cover 78% of their travel by halfway through the 70 ticks, since 1 minus
                // 0.5 to the 2.2 is about 0.78; fade is quadratic.
                float p = b / 70.0F;
                double travel = size * 0.25 + (great ? 90.0 : 28.0) * (1.0 - Math.pow(1.0 - p, 2.2));
                float fade = (1.0F - p) * (1.0F - p);
                for (float[] spark : sparks) {
                    double d = travel * spark[3];
                    float[] at = {(float) (heart.x + spark[0] * d - camera.x),
                            (float) (heart.y + spark[1] * d - camera.y), (float) (heart.z + spark[2] * d - camera.z)};
                    WhiteHoleDraw.mote(light, IDENTITY, right, up, at, (great ? 0.6F : 0.22F) * (0.5F + spark[3]),
                            colour((int) spark[4], 0.95F * fade));
                }
            }

            // Motes rising off the ground once the wave has passed them.
            for (double[] mote : motes) {
                // The tick after the burst when the wave reaches this mote: with life below reach
                // it is radius over reach times burst, otherwise it is capped at burst.
                float born = (float) (mote[1] / Math.max(1.0, life)
                        * Math.min(burst, life / reach * burst));
                float own = b - born;
                // Each mote lives 70 ticks from its own start.
                if (own < 0.0F || own > 70.0F) {
                    continue;
                }
                double x = seat.x + Math.cos(mote[0]) * mote[1];
                double z = seat.z + Math.sin(mote[0]) * mote[1];
                // The ground is measured once per mote and cached in slot 4.
                if (Double.isNaN(mote[4])) {
                    mote[4] = ground(level, x, z);
                }
                // Rises 0.045 blocks per tick times the mote's speed, sways up to 0.4 blocks, and
                // fades in and out with a sine.
                double y = mote[4] + 0.4 + own * 0.045 * mote[3];
                x += Math.sin(own * 0.07 + mote[0] * 5.0) * 0.4;
                z += Math.cos(own * 0.06 + mote[0] * 3.0) * 0.4;
                float fade = (float) Math.sin(Math.PI * own / 70.0);
                float[] at = {(float) (x - camera.x), (float) (y - camera.y), (float) (z - camera.z)};
                WhiteHoleDraw.mote(light, IDENTITY, right, up, at, great ? 0.16F : 0.11F,
                        colour((int) mote[2], 0.85F * fade));
            }
        }

        /**
         * since is ticks into the current beat; n counts the beats completed.
         */
        private void heartbeats(VertexConsumer light, ClientLevel level, Matrix4f m, Vector3f right,
                Vector3f up, Vec3 camera, float t, float holeSize) {
            float since = t % beat;
            int n = (int) (t / beat);
            // A ring swelling around the body on each beat.
            float p = Math.min(1.0F, since / 14.0F);
            // A ring around the body grows from 0.3 to 2 times its size over 14 ticks.
            if (p < 1.0F) {
                float r = holeSize * (0.3F + 1.7F * p);
                float w = holeSize * 0.1F;
                float a = 0.55F * (1.0F - p);
                band(light, m, right, up, r, w, new float[]{1.0F, 0.95F, 0.8F, a});
            }
            // A wide horizontal ring spreading outwards.
            float q = Math.min(1.0F, since / (beat * 1.4F));
            // East and south axes lay this ring flat; it spreads to 0.6 reach over 1.4 beats, so
            // it overlaps the next beat's ring.
            float a = 0.45F * (1.0F - q) * (1.0F - q);
            if (a > 0.01F) {
                Vector3f east = new Vector3f(1.0F, 0.0F, 0.0F);
                Vector3f south = new Vector3f(0.0F, 0.0F, 1.0F);
                float r = (float) (holeSize + (reach * 0.6 - holeSize) * ease(q));
                band(light, m, east, south, r, Math.max(0.6F, r * 0.04F), new float[]{1.0F, 0.9F, 0.65F, a});
            }
            // Two rings walking out over the ground, a beat apart.
            for (int k = 0; k < 2; k++) {
                // k 0 is the current beat and k 1 the previous one; each ring takes two beats to
                // reach the life radius, and the previous one is skipped until a second beat
                // exists.
                float g = (since + k * beat) / (beat * 2.0F);
                if (n - k < 0 || g >= 1.0F) {
                    continue;
                }
                double r = life * ease(g);
                float ga = 0.32F * (1.0F - g);
                groundBand(light, level, camera, r, great ? 4.0 : 1.6, new float[]{1.0F, 0.9F, 0.55F, ga},
                        new float[]{0.75F, 1.0F, 0.55F, 0.0F}, great ? 1.0 : 0.5);
            }
        }

        private void streaks(VertexConsumer light, ClientLevel level, Vector3f right, Vector3f up,
                Vec3 camera, Vec3 heart, float t) {
            // Each streak is a ribbon from the body out to its spot on the ground.
            int samples = 8;
            // Eight samples per ribbon; these arrays are reused for every streak because ribbon
            // consumes them straight away.
            double[][] points = new double[samples][];
            float[] widths = new float[samples];
            float[][] colours = new float[samples][];
            float head = great ? 0.55F : 0.22F;
            for (double[] streak : streaks) {
                // Progress from 0 at launch to 1 on landing, then up to 1.35 for the landing glow.
                float u = (float) ((t - streak[0]) / streakTicks);
                if (u < 0.0F || u > 1.35F) {
                    continue;
                }
                double tx = seat.x + Math.cos(streak[1]) * streak[2];
                double tz = seat.z + Math.sin(streak[1]) * streak[2];
                // Measured before any sample, because streakAt lerps towards this height and NaN
                // would spoil every point.
                if (Double.isNaN(streak[5])) {
                    streak[5] = ground(level, tx, tz) + 0.2;
                }
                if (u > 1.0F) {
                    // Landed: a spreading glow that fades at the spot.
                    float f = (u - 1.0F) / 0.35F;
                    // The glow grows from 1.5 to 4.5 head widths and fades over 0.35 of the flight
                    // time.
                    float[] at = {(float) (tx - camera.x), (float) (streak[5] + 0.1 - camera.y), (float) (tz - camera.z)};
                    WhiteHoleDraw.mote(light, IDENTITY, right, up, at, head * (1.5F + 3.0F * f),
                            new float[]{0.8F, 1.0F, 0.6F, 0.7F * (1.0F - f)});
                    continue;
                }
                for (int k = 0; k < samples; k++) {
                    // Samples lag the head by up to 0.24 in progress, clamped at launch; the tail
                    // end has zero width and alpha.
                    double v = Math.max(0.0, u - 0.24 * (samples - 1 - k) / (samples - 1));
                    double[] p = streakAt(streak, heart, v);
                    points[k] = p;
                    float along = (float) k / (samples - 1);
                    widths[k] = head * along * 0.6F;
                    colours[k] = new float[]{1.0F, 0.85F + 0.13F * along, 0.5F + 0.4F * along, 0.85F * along};
                }
                ribbon(light, camera, points, widths, colours);
                // A bright head at the front of the ribbon.
                double[] tip = points[samples - 1];
                // The head is the last sample, at full progress u.
                WhiteHoleDraw.mote(light, IDENTITY, right, up,
                        new float[]{(float) (tip[0] - camera.x), (float) (tip[1] - camera.y),
                                (float) (tip[2] - camera.z)},
                        head, new float[]{1.0F, 0.98F, 0.88F, 0.95F});
            }
        }

        /**
         * At u 0 the point is at the heart with the angle offset by the sway; at u 1 it sits on
         * the cached landing spot at the streak's own radius and angle.
         */
        private double[] streakAt(double[] streak, Vec3 heart, double u) {
            double r = streak[2] * Math.pow(u, 0.85);
            // The angle swings round to its target as the streak travels.
            double a = streak[1] - streak[3] * (1.0 - u);
            // Height eases from the body down to the ground, arching on the way.
            double y = Mth.lerp(Math.pow(u, 1.7), heart.y, streak[5])
                    + streak[4] * Math.sin(Math.PI * u) * 0.5;
            // The arc adds half the arc height at mid flight and nothing at either end.
            return new double[]{seat.x + Math.cos(a) * r, y, seat.z + Math.sin(a) * r};
        }

        private void rain(VertexConsumer light, Vector3f right, Vector3f up, Vec3 camera, Vec3 heart,
                float time, float fade) {
            // Drops loop from six blocks above the heart down through the fall distance, which is
            // at least 8 blocks.
            double top = heart.y + 6.0;
            double fall = Math.max(8.0, top - groundY + 2.0);
            float s = great ? 0.13F : 0.09F;
            for (double[] drop : rain) {
                double dx = drop[0] - camera.x;
                double dz = drop[1] - camera.z;
                // Drops more than 48 blocks away horizontally are skipped.
                if (dx * dx + dz * dz > 48.0 * 48.0) {
                    continue;
                }
                // Phase advances by speed over fall each tick, so a drop with speed 0.05 falls
                // 0.05 blocks per tick and wraps back to the top.
                double p = frac(drop[2] + time * drop[3] / fall);
                double y = top - p * fall;
                // Alpha follows a sine over the fall, clear at the top and bottom.
                float a = (float) (Math.sin(Math.PI * p) * fade);
                float[] at = {(float) (dx + Math.sin(time * 0.05 + drop[2] * 20.0) * 0.4),
                        (float) (y - camera.y), (float) dz};
                WhiteHoleDraw.mote(light, IDENTITY, right, up, at, s, colour((int) drop[4], 0.8F * a));
            }
        }

        private void burstRays(VertexConsumer light, Matrix4f m, Vec3 camera, Vec3 heart, float b) {
            // Rays reach full length over 14 ticks and fade linearly over 26.
            float grown = ease(Math.min(1.0F, b / 14.0F));
            float a = 1.0F - b / 26.0F;
            // Rays are widened across the view direction so they face the camera.
            Vector3f toEye = new Vector3f((float) (camera.x - heart.x), (float) (camera.y - heart.y),
                    (float) (camera.z - heart.z));
            // Skipped when the camera sits at the heart, where no facing direction exists.
            if (toEye.lengthSquared() < 1.0e-6F) {
                return;
            }
            toEye.normalize();
            for (float[] ray : rays) {
                Vector3f dir = new Vector3f(ray[0], ray[1], ray[2]);
                // The width axis is perpendicular to both the ray and the line to the camera; rays
                // pointing straight at the camera are skipped.
                Vector3f across = new Vector3f(dir).cross(toEye);
                if (across.lengthSquared() < 1.0e-6F) {
                    continue;
                }
                // Half-width is 3.5% of size times the ray's scale; length is 55% of reach times
                // the same scale.
                across.normalize().mul(size * 0.035F * ray[3]);
                float length = (float) reach * 0.55F * ray[3] * grown;
                float[] root = {1.0F, 0.97F, 0.85F, 0.8F * a};
                // One triangle per ray: a wide opaque base at the heart and a transparent tip.
                WhiteHoleDraw.lit(light, m, new float[]{across.x, across.y, across.z}, root,
                        new float[]{-across.x, -across.y, -across.z}, root,
                        new float[]{dir.x * length, dir.y * length, dir.z * length},
                        new float[]{1.0F, 0.85F, 0.5F, 0.0F});
            }
        }

        private void groundBand(VertexConsumer out, ClientLevel level, Vec3 camera, double radius,
                double width, float[] lead, float[] trail, double fringe) {
            // Bands with tiny radius or almost no alpha are skipped.
            if (radius <= 0.2 || lead[3] <= 0.004F) {
                return;
            }
            // Inside the radius the band blends from trail to lead; outside it fades to clear.
            double inner = Math.max(0.0, radius - width);
            // The trail colour sits at the inner edge, lead at the radius, and clear at radius
            // plus fringe.
            double outer = radius + fringe;
            float[] clear = {lead[0], lead[1], lead[2], 0.0F};
            // Bands beyond 40 blocks use all 192 cached headings; smaller ones use every second
            // heading.
            int segments = radius > 40.0 ? 192 : 96;
            int stride = ANGLES / segments;
            // One height per segment edge, reused for inner, middle and outer rings; the last
            // entry wraps to heading 0.
            double[] heights = new double[segments + 1];
            for (int j = 0; j <= segments; j++) {
                heights[j] = groundOn(level, radius, j * stride) + 0.08;
            }
            for (int j = 0; j < segments; j++) {
                double q0 = Math.PI * 2 * j / segments;
                double q1 = Math.PI * 2 * (j + 1) / segments;
                float[] i0 = flat(camera, inner, q0, heights[j]);
                float[] i1 = flat(camera, inner, q1, heights[j + 1]);
                float[] m0 = flat(camera, radius, q0, heights[j]);
                float[] m1 = flat(camera, radius, q1, heights[j + 1]);
                float[] o0 = flat(camera, outer, q0, heights[j]);
                float[] o1 = flat(camera, outer, q1, heights[j + 1]);
                // Two triangles join the inner and middle rings, and two join the middle and outer
                // rings.
                WhiteHoleDraw.lit(out, IDENTITY, i0, trail, m0, lead, m1, lead);
                WhiteHoleDraw.lit(out, IDENTITY, i0, trail, m1, lead, i1, trail);
                WhiteHoleDraw.lit(out, IDENTITY, m0, lead, o0, clear, o1, clear);
                WhiteHoleDraw.lit(out, IDENTITY, m0, lead, o1, clear, m1, lead);
            }
        }

        /**
         * Camera-relative point on a circle around the seat at the given height.
         */
        private float[] flat(Vec3 camera, double r, double q, double y) {
            return new float[]{(float) (seat.x + Math.cos(q) * r - camera.x), (float) (y - camera.y),
                    (float) (seat.z + Math.sin(q) * r - camera.z)};
        }

        /**
         * Two vertical spans, ground to heart and heart to beam top, each drawn as two half-quads
         * from the centre line out to transparent edges.
         */
        private void column(VertexConsumer out, Vec3 camera, Vec3 heart, float width, float alpha,
                float[] rgb) {
            // Turned about the vertical axis to face the camera.
            double dx = camera.x - heart.x;
            // The width axis is perpendicular to the horizontal direction to the camera; directly
            // above the heart it falls back to the x axis.
            double dz = camera.z - heart.z;
            double l = Math.sqrt(dx * dx + dz * dz);
            float ax = l < 1.0e-4 ? 1.0F : (float) (-dz / l);
            float az = l < 1.0e-4 ? 0.0F : (float) (dx / l);
            double[] ys = {groundY, heart.y, heart.y + beam};
            // Alpha is 60% at the ground, full at the heart and zero at the beam top.
            float[] as = {0.6F * alpha, alpha, 0.0F};
            float cx = (float) (heart.x - camera.x);
            float cz = (float) (heart.z - camera.z);
            for (int k = 0; k < 2; k++) {
                float y0 = (float) (ys[k] - camera.y);
                float y1 = (float) (ys[k + 1] - camera.y);
                float[] c0 = {rgb[0], rgb[1], rgb[2], as[k]};
                float[] c1 = {rgb[0], rgb[1], rgb[2], as[k + 1]};
                float[] e0 = {rgb[0], rgb[1] * 0.9F, rgb[2] * 0.7F, 0.0F};
                for (int side = -1; side <= 1; side += 2) {
                    float ex = cx + ax * width * side;
                    float ez = cz + az * width * side;
                    float[] mid0 = {cx, y0, cz};
                    float[] mid1 = {cx, y1, cz};
                    float[] edge0 = {ex, y0, ez};
                    float[] edge1 = {ex, y1, ez};
                    WhiteHoleDraw.lit(out, IDENTITY, mid0, c0, edge0, e0, edge1, e0);
                    WhiteHoleDraw.lit(out, IDENTITY, mid0, c0, edge1, e0, mid1, c1);
                }
            }
        }

        /**
         * Builds a latitude and longitude sphere of 18 stacks by 32 slices; rows hold slices plus
         * one points so the seam closes.
         */
        private static void shell(VertexConsumer out, Vec3 centre, Vec3 camera, double radius,
                float alpha, float[] rgb) {
            if (radius < 0.3) {
                return;
            }
            int slices = 32;
            int stacks = 18;
            float[][] p = new float[(stacks + 1) * (slices + 1)][];
            for (int i = 0; i <= stacks; i++) {
                double pitch = Math.PI * i / stacks - Math.PI / 2.0;
                for (int j = 0; j <= slices; j++) {
                    double yaw = Math.PI * 2 * j / slices;
                    double nx = Math.cos(pitch) * Math.cos(yaw);
                    double ny = Math.sin(pitch);
                    double nz = Math.cos(pitch) * Math.sin(yaw);
                    double x = centre.x + nx * radius - camera.x;
                    double y = centre.y + ny * radius - camera.y;
                    double z = centre.z + nz * radius - camera.z;
                    double d = Math.sqrt(x * x + y * y + z * z);
                    // Brighter at the rim, where the shell is seen edge-on.
                    double facing = d < 0.001 ? 0.0
                            : Math.abs((nx * -x + ny * -y + nz * -z) / d);
                    // facing is the cosine between the normal and the view ray; face-on parts keep
                    // 10% of the alpha and edge-on parts keep all of it.
                    double rim = 1.0 - facing;
                    float a = alpha * (float) (0.1 + 0.9 * rim * rim);
                    p[i * (slices + 1) + j] = new float[]{(float) x, (float) y, (float) z, a};
                }
            }
            for (int i = 0; i < stacks; i++) {
                for (int j = 0; j < slices; j++) {
                    float[] v00 = p[i * (slices + 1) + j];
                    float[] v01 = p[i * (slices + 1) + j + 1];
                    float[] v10 = p[(i + 1) * (slices + 1) + j];
                    float[] v11 = p[(i + 1) * (slices + 1) + j + 1];
                    // Two triangles per grid cell, each vertex carrying its own rim-weighted
                    // alpha.
                    WhiteHoleDraw.lit(out, IDENTITY, v00, withAlpha(rgb, v00[3]), v10, withAlpha(rgb, v10[3]),
                            v11, withAlpha(rgb, v11[3]));
                    WhiteHoleDraw.lit(out, IDENTITY, v00, withAlpha(rgb, v00[3]), v11, withAlpha(rgb, v11[3]),
                            v01, withAlpha(rgb, v01[3]));
                }
            }
        }
    }

    /** A trail following a thrown entity until it lands, then shrinking away. */
    private static final class Birth {
        /**
         * Maximum points kept while the entity flies.
         */
        private static final int TRAIL = 18;

        private final int entityId;
        private final List<Vec3> trail = new ArrayList<>();
        private int age;
        /**
         * -1 while still flying; otherwise the age at which it landed or vanished.
         */
        private int landedAt = -1;

        Birth(int entityId, Vec3 from) {
            this.entityId = entityId;
            this.trail.add(from);
        }

        /**
         * Returns whether the trail should be kept.
         */
        boolean tick(ClientLevel level) {
            age++;
            Entity entity = level.getEntity(entityId);
            // Waits up to 12 ticks for the entity to appear on the client before giving up.
            if (entity == null && landedAt < 0 && age < 12) {
                return true;
            }
            // Records the entity's centre each tick, keeping the newest 18 points.
            if (entity != null && landedAt < 0) {
                trail.add(entity.getBoundingBox().getCenter());
                if (trail.size() > TRAIL) {
                    trail.remove(0);
                }
                // Landing needs ground contact after 6 ticks, or happens anyway after 160.
                if ((age > 6 && entity.onGround()) || age > 160) {
                    landedAt = age;
                }
                return true;
            }
            // An entity that is gone counts as landed from this tick.
            if (landedAt < 0) {
                landedAt = age;
            }
            // After landing the trail loses its oldest point every second tick.
            if (!trail.isEmpty() && age % 2 == 0) {
                trail.remove(0);
            }
            // The trail is kept for up to 24 ticks after landing, and dropped sooner if it runs
            // out of points.
            return age - landedAt < 24 && !trail.isEmpty();
        }

        void render(ClientLevel level, VertexConsumer light, Vector3f right, Vector3f up,
                Vec3 camera, float partialTick) {
            // A ribbon needs at least two points.
            if (trail.size() < 2) {
                return;
            }
            float fade = landedAt < 0 ? 1.0F : Math.max(0.0F, 1.0F - (age + partialTick - landedAt) / 24.0F);
            int n = trail.size();
            // While flying, the entity's interpolated centre is added as a smooth head.
            Entity entity = landedAt < 0 ? level.getEntity(entityId) : null;
            double[][] points = new double[n + (entity != null ? 1 : 0)][];
            for (int i = 0; i < n; i++) {
                Vec3 p = trail.get(i);
                points[i] = new double[]{p.x, p.y, p.z};
            }
            if (entity != null) {
                Vec3 p = entity.getPosition(partialTick).add(0.0, entity.getBbHeight() * 0.5, 0.0);
                points[n] = new double[]{p.x, p.y, p.z};
            }
            float[] widths = new float[points.length];
            float[][] colours = new float[points.length][];
            for (int i = 0; i < points.length; i++) {
                // Width runs from 0 at the tail to 0.45 at the head, and alpha from 0 to 0.8 times
                // the fade.
                float along = (float) i / (points.length - 1);
                widths[i] = 0.45F * along;
                colours[i] = new float[]{1.0F, 0.88F + 0.1F * along, 0.55F + 0.35F * along, 0.8F * along * fade};
            }
            ribbon(light, camera, points, widths, colours);
            double[] head = points[points.length - 1];
            WhiteHoleDraw.mote(light, IDENTITY, right, up,
                    new float[]{(float) (head[0] - camera.x), (float) (head[1] - camera.y),
                            (float) (head[2] - camera.z)},
                    0.9F, new float[]{1.0F, 0.97F, 0.85F, 0.6F * fade});
        }
    }

    /**
     * Turns a polyline into a camera-facing strip, with widths and colours per point.
     */
    private static void ribbon(VertexConsumer out, Vec3 camera, double[][] points, float[] widths,
            float[][] colours) {
        int n = points.length;
        float[][] left = new float[n][];
        float[][] rightSide = new float[n][];
        for (int i = 0; i < n; i++) {
            double[] p = points[i];
            // The tangent comes from the neighbouring points, one-sided at the two ends.
            double[] a = points[Math.max(0, i - 1)];
            double[] b = points[Math.min(n - 1, i + 1)];
            double tx = b[0] - a[0];
            double ty = b[1] - a[1];
            double tz = b[2] - a[2];
            double ex = camera.x - p[0];
            double ey = camera.y - p[1];
            double ez = camera.z - p[2];
            // Widen across both the path and the view direction, so the strip faces the camera.
            double sx = ty * ez - tz * ey;
            // Cross product of the tangent and the direction to the camera.
            double sy = tz * ex - tx * ez;
            double sz = tx * ey - ty * ex;
            double l = Math.sqrt(sx * sx + sy * sy + sz * sz);
            // When the path points at the camera the offset falls back to vertical.
            if (l < 1.0e-6) {
                sx = 0.0;
                sy = 1.0;
                sz = 0.0;
                l = 1.0;
            }
            // Dividing by the length makes each side offset exactly the point's width.
            double w = widths[i] / l;
            float cx = (float) (p[0] - camera.x);
            float cy = (float) (p[1] - camera.y);
            float cz = (float) (p[2] - camera.z);
            left[i] = new float[]{cx + (float) (sx * w), cy + (float) (sy * w), cz + (float) (sz * w)};
            rightSide[i] = new float[]{cx - (float) (sx * w), cy - (float) (sy * w), cz - (float) (sz * w)};
        }
        for (int i = 0; i < n - 1; i++) {
            // Two triangles per segment between consecutive left and right edges.
            WhiteHoleDraw.lit(out, IDENTITY, left[i], colours[i], rightSide[i], colours[i],
                    rightSide[i + 1], colours[i + 1]);
            WhiteHoleDraw.lit(out, IDENTITY, left[i], colours[i], rightSide[i + 1], colours[i + 1],
                    left[i + 1], colours[i + 1]);
        }
    }

    /**
     * Two rings meeting at the radius: the inner one fades in towards it and the outer one fades
     * out, peaking at the given colour.
     */
    private static void band(VertexConsumer out, Matrix4f m, Vector3f a, Vector3f b, float radius,
            float width, float[] colour) {
        float[] clear = {colour[0], colour[1], colour[2], 0.0F};
        WhiteHoleDraw.ring(out, m, a, b, Math.max(0.0F, radius - width), radius, clear, colour);
        WhiteHoleDraw.ring(out, m, a, b, radius, radius + width, colour, clear);
    }

    /**
     * Kind 0 is gold, 1 is green, and any other value is pink.
     */
    private static float[] colour(int kind, float alpha) {
        return switch (kind) {
            case 0 -> new float[]{1.0F, 0.86F, 0.45F, alpha};
            case 1 -> new float[]{0.75F, 1.0F, 0.55F, alpha};
            default -> new float[]{1.0F, 0.72F, 0.85F, alpha};
        };
    }

    /**
     * Copies the colour with a new alpha, so shared colour arrays are never changed.
     */
    private static float[] withAlpha(float[] rgb, float a) {
        return new float[]{rgb[0], rgb[1], rgb[2], a};
    }

    /**
     * Always in 0 to 1, even for negatives: -0.25 gives 0.75.
     */
    private static double frac(double v) {
        return v - Math.floor(v);
    }

    /**
     * Smoothstep on a clamped input: 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static float ease(float f) {
        f = Mth.clamp(f, 0.0F, 1.0F);
        return f * f * (3.0F - 2.0F * f);
    }
}
