package com.welnorex.divinity.client;

import com.welnorex.divinity.amplification.AmplificationVisualState;
import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.ascension.DivineAbilities;
import com.welnorex.divinity.ascension.Twilight;
import com.welnorex.divinity.registry.ModAttachments;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the divine form of an ascended player over the player model: wings, light and
 * veins, including the transition during a stage rise. Works in the world and in GUI
 * previews.
 */
public final class DivineFormLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /** Per-player smoothing and radiance timing. */
    private static final class State {
        /** Smoothed wing spread, 0 folded -> 1 full. */
        float spread;
        /** Animation age last frame, NaN before the first. */
        double lastAge = Double.NaN;
        /** Stage id last frame, to catch a rise. */
        int lastStage = -1;
        /** When the current radiance began. */
        double epiphanyAt = -1e9;
        /** Last frame this player was drawn, to expire the entry. */
        long touched;
        /** Smoothed motion energy, 0 idle -> 1 moving fast. */
        float vigor;
        /** Smoothed wing bank into turns (-1..1). */
        float bank;
        /** Smoothed wing tuck (0..1). */
        float tuck;
        /** Smoothed wing beat: on while you fly, eased off on solid ground. */
        float flap;
        /** Smoothed forward lean from divine flight. */
        float lean;
        /** Accumulated flap phase, so the wings keep beating at any speed. */
        float beat;
        /** Smoothed reawakening bloom, 0 when not awake -> 1 once fully risen. */
        float awake;
        /** Smoothed open air (0 blocked .. 1 open), so the wings fold near a ceiling/wall. */
        float room = 1f;
        /** The game tick {@code room} was last sampled, so later draws in that tick reuse it. */
        long roomAt = Long.MIN_VALUE;
        /** That tick's open-air reading. */
        float roomGoal = 1f;
        /** When this player last reawakened, for the rise. */
        double awakeAt = -1e9;
        /** Whether they were awake last frame, to catch the reawakening edge. */
        boolean wasAwake;
    }

    private static final Map<Integer, State> STATES = new HashMap<>();
    /** Render frames, the clock for expiring states. */
    private static long frame;

    /** Batches the form draws through, reused for every entity. */
    private static final FxRecorder SOLID = new FxRecorder();
    private static final FxRecorder COSMOS = new FxRecorder();
    private static final FxRecorder INK = new FxRecorder();
    private static final FxRecorder LIGHT = new FxRecorder();

    /** How long the radiance takes to fade after each reveal. */
    static final float EPIPHANY_TICKS = 120f;
    /** True deity rift alpha at rest. */
    static final float RIFT_REST = 0.28f;
    /** True deity rift alpha when awakened. */
    static final float RIFT_AWAKENED = 0.55f;
    /** Deity vein alpha when awakened. */
    static final float VEINS_AWAKENED = 0.24f;
    /** How long the light takes to climb your body after each reawakening. */
    static final float RISE_TICKS = 18f;

    public DivineFormLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffer, int light, AbstractClientPlayer entity,
                       float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        if (entity.isInvisible() || entity.isSpectator()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Camera camera = mc.gameRenderer.getMainCamera();
        // A draw away from the player's world position is treated as a GUI preview.
        boolean gui = !inWorld(pose, entity, partialTick, camera.getPosition());
        // A draw that is neither at the world position nor under an orthographic projection is
        // some other off-screen render, and the form is skipped there.
        if (gui && !inGui()) {
            return;
        }
        // In the GUI, read the frame's own partial tick.
        float frameTick = gui
                ? Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false)
                : partialTick;
        AscensionStage stage = AscensionState.getStage(entity);
        AscensionFormation.Raise raise = AscensionFormation.of(entity);

        double now = entity.level().getGameTime() + frameTick;
        State state = state(entity, stage, now);

        // Mortal and not rising: nothing to draw.
        if (stage == AscensionStage.MORTAL && raise == null) {
            state.spread = 0f;
            state.lastAge = Double.NaN; // so smoothing restarts when they rise
            return;
        }
        boolean twilight = stage == AscensionStage.TRUE_DEITY && Twilight.isActive(entity);
        float raising = raise == null ? 0f : raise.progress(frameTick);
        AscensionStage target = raise == null ? stage : raise.target();

        // Time for the wing sway; in the GUI built from tickCount and the frame's partial tick.
        float age = gui ? entity.tickCount + frameTick : ageInTicks;

        // Real elapsed ticks (tick-rate independent), capped to survive a pause or teleport.
        boolean fresh = Double.isNaN(state.lastAge);
        // A dt of 0 on the first frame holds every smoothed value in place. The 3-tick cap stops
        // one long gap from snapping the wings open or closed.
        float dt = fresh ? 0f : (float) Mth.clamp(age - state.lastAge, 0.0, 3.0);
        state.lastAge = age;

        boolean awakened = AmplificationVisualState.phase(AmplificationVisualState.get(entity)) == 1;
        if (fresh) {
            // First sight of a player already awake must be no bloom and no lagged
            // trickle: it was not a reawakening.
            state.wasAwake = awakened;
            state.awake = awakened && raise == null ? 1f : 0f;
        }
        state.awake = approach(state.awake, awakened && raise == null ? 1f : 0f, dt, 0.06f);
        // Only the not-awake to awake edge counts, and only outside a stage rise and above mortal.
        // The radiance starts RISE_TICKS later, once the light has climbed the body.
        if (awakened && !state.wasAwake && stage != AscensionStage.MORTAL && raise == null) {
            state.awakeAt = now;
            state.epiphanyAt = now + RISE_TICKS; // the light climbing your body
        }
        state.wasAwake = awakened;

        // The radiance is 1 at epiphanyAt and falls linearly to 0 over EPIPHANY_TICKS. For
        // example, 60 ticks after the start it is 0.5. Before the start it stays 0.
        float epiphany = now < state.epiphanyAt
                ? 0f : (float) Mth.clamp(1.0 - (now - state.epiphanyAt) / EPIPHANY_TICKS, 0.0, 1.0);

        boolean flying = entity.isFallFlying() || flying(entity);
        // Awakening still holds while state.awake fades out above 0.05, so the wings stay folded
        // during the fade.
        boolean awakening = raise == null && (awakened || state.awake > 0.05f);
        // While awakening the wings open only in flight; otherwise also during a radiance
        // or late in a stage rise.
        boolean wingsOut = awakening ? flying : flying || epiphany > 0f || raise != null && raising > 0.5f;
        float goal = wingsOut ? 1f : 0f;
        state.spread = approach(state.spread, goal, dt, wingsOut ? 0.12f : 0.09f);
        if (Math.abs(goal - state.spread) < 0.002f) {
            state.spread = goal; // settled: stop the drift
        }

        // Motion energy from this tick's displacement, divided by scale so a large player's
        // stride does not read as extra speed.
        double mx = entity.getX() - entity.xo, my = entity.getY() - entity.yo, mz = entity.getZ() - entity.zo;
        double scale = Math.max(1.0, entity.getScale());
        double speed = Math.sqrt(mx * mx + my * my + mz * mz) / scale;
        // Speed 0.10 blocks per tick or below gives 0, and 0.80 or above gives 1. For example,
        // 0.45 gives 0.5. During a stage rise the goal is always 0.
        float vigorGoal = raise != null ? 0f : (float) Mth.clamp((speed - 0.10) / 0.70, 0.0, 1.0);
        if (entity.isFallFlying()) {
            vigorGoal = 1f;
        }
        // Wing bank into turns, from the body yaw change; only while flying.
        float turn = gui ? 0f : Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO);
        // A body turn of 8 degrees in one tick gives a full bank. The bank is then scaled down
        // while vigor is under 0.5, so a slow turn barely tilts the wings.
        float bankGoal = flying ? Mth.clamp(turn / 8f, -1f, 1f) * Math.min(1f, vigorGoal * 2f) : 0f;
        float tuckGoal = ClientDivineFlight.tuck(entity);
        ClientDivineFlight.Visual flightVisual = ClientDivineFlight.visual(entity);
        float leanGoal = flightVisual == null ? 0f : flightVisual.lean;
        // No beat while grounded or awakening, unless flying or rising.
        float flapGoal = !flying && raise == null && (awakening || entity.onGround()) ? 0f : 1f;

        state.vigor = approach(state.vigor, vigorGoal, dt, 0.10f);
        state.bank = approach(state.bank, bankGoal, dt, 0.12f);
        state.tuck = approach(state.tuck, tuckGoal, dt, 0.15f);
        state.flap = approach(state.flap, flapGoal, dt, 0.08f);
        state.lean = approach(state.lean, leanGoal, dt, 0.25f);
        // The beat speeds up with motion energy and while awake, and slows when not flapping.
        float omega = Mth.lerp(state.vigor, 0.21f, 0.34f) * Mth.lerp(state.flap, 0.6f, 1f) * (1f + 0.2f * state.awake);
        // Wrapped at a multiple of a full period, so the wrap never shows.
        state.beat = (float) ((state.beat + omega * dt) % (Math.PI * 2 * 1000));
        // Fold the wings when solid blocks crowd the space behind the player; not sampled in the GUI.
        if (!gui) {
            state.room = approach(state.room, room(entity, state, frameTick), dt, 0.25f);
        }

        PlayerModel<AbstractClientPlayer> model = getParentModel();
        DivineForms.Body body = new DivineForms.Body(BodyFrame.of(model.head), BodyFrame.of(model.body),
                BodyFrame.of(model.rightArm), BodyFrame.of(model.leftArm),
                entity.getSkin().model() == PlayerSkin.Model.SLIM);
        // Only the low 15 bits are kept, so the seed is always 0..32767 and never negative.
        int seed = (entity.getUUID().hashCode() & 0x7fff);
        // The strength ranges from 1.0 at rest to 2.15 at a fresh radiance with full reawakening.
        float strength = 1.0f + 0.8f * epiphany + 0.35f * state.awake; // the reawakening's extra glory

        Matrix4f m = pose.last().pose();

        Motion motion = new Motion(state.spread, state.vigor, state.flap, state.bank, state.tuck, state.lean, state.beat,
                state.awake, gui ? 1f : state.room, DivineAbilities.cloaked(entity));
        // The recorders are shared by every player drawn, so the previous entity's geometry must
        // be dropped before recording.
        SOLID.clear();
        COSMOS.clear();
        INK.clear();
        LIGHT.clear();
        boolean cosmic = CosmicRift.cosmosReady();
        DivineForms.Pens pens;
        if (gui) {
            Vec3 h = new Vec3(0.0, 0.6, 0.0);
            pens = new DivineForms.Pens(DivineFxGeo.inGui(LIGHT, m, h),
                    DivineFxGeo.inGui(INK, m, h).oneSided(),
                    DivineFxGeo.inGui(SOLID, m, h).oneSided(),
                    cosmic ? DivineFxGeo.inGui(COSMOS, m, h).oneSided() : null);
        } else {
            Vector3f left = camera.getLeftVector();
            Vector3f up = camera.getUpVector();
            pens = new DivineForms.Pens(DivineFxGeo.inPose(LIGHT, m, left, up),
                    DivineFxGeo.inPose(INK, m, left, up).oneSided(),
                    DivineFxGeo.inPose(SOLID, m, left, up).oneSided(),
                    cosmic ? DivineFxGeo.inPose(COSMOS, m, left, up).oneSided() : null);
        }
        forms(pens, body, stage, target, raise != null, raising, age, strength, motion, twilight, epiphany, seed);
        // Form first, then the cosmos, ink after, light last.
        if (!SOLID.isEmpty()) SOLID.replay(buffer.getBuffer(DivineFormInk.SOLID));
        if (!COSMOS.isEmpty()) COSMOS.replay(buffer.getBuffer(CosmicRift.cosmos()));
        if (!INK.isEmpty()) INK.replay(buffer.getBuffer(DivineFormInk.INK));
        if (!LIGHT.isEmpty()) LIGHT.replay(buffer.getBuffer(DivinityRenderTypes.rays()));
    }

    /** The rift the skin wears right now, or null for none. */
    static DivineSkin.Rift skinRift(AbstractClientPlayer player, float partialTick) {
        if (player.isSpectator()) {
            return null;
        }
        AscensionStage stage = AscensionState.getStage(player);
        AscensionFormation.Raise raise = AscensionFormation.of(player);
        if (stage == AscensionStage.MORTAL && raise == null) {
            return null;
        }
        boolean twilight = stage == AscensionStage.TRUE_DEITY && Twilight.isActive(player);
        float raising = raise == null ? 0f : raise.progress(partialTick);
        AscensionStage target = raise == null ? stage : raise.target();
        State state = STATES.get(player.getId());
        // Before a state exists or has been smoothed, this matches render()'s first frame. A
        // player already awake and not rising counts as fully awake, so the skin does not flash
        // dark.
        float awake = state == null || Double.isNaN(state.lastAge)
                ? (raise == null && AmplificationVisualState.phase(AmplificationVisualState.get(player)) == 1 ? 1f : 0f)
                : state.awake;

        int argb = riftColor(stage, target, raising, twilight, awake);
        // A colour of 0 is the "none" value from riftColor, so no rift is worn.
        return argb == 0 ? null : new DivineSkin.Rift(riftMask(stage, target, twilight), argb);
    }

    static ResourceLocation riftMask(AscensionStage stage, AscensionStage target, boolean twilight) {
        // Twilight or any link to true deity wins over the vein masks. Otherwise creativity has
        // its own veins, and every other stage uses the deity veins.
        return twilight || stage == AscensionStage.TRUE_DEITY || target == AscensionStage.TRUE_DEITY
                ? CosmicRift.PLAYER_MASK
                : stage == AscensionStage.CREATIVITY ? CosmicRift.CREATIVITY_VEINS : CosmicRift.DEITY_VEINS;
    }

    /** The vein colour a worn state carries right now, 0 for none. */
    static int riftColor(AscensionStage stage, AscensionStage target, float raising,
                         boolean twilight, float awake) {
        if (twilight) {
            return CosmicRift.color(0.42f, 0.36f, 0.56f, 0.04f);
        }
        if (stage == AscensionStage.TRUE_DEITY) {
            return CosmicRift.color(1.0f, 0.8f, 0.38f, Mth.lerp(awake, RIFT_REST, RIFT_AWAKENED));
        }
        // The alpha is 0 at progress 0.86 and reaches 0.28 at 0.96, then holds. For example,
        // progress 0.91 gives 0.14.
        if (target == AscensionStage.TRUE_DEITY && raising >= 0.86f) {
            // Fades in over the end of the rise to true deity.
            return CosmicRift.color(1.0f, 0.8f, 0.38f, 0.28f * Mth.clamp((raising - 0.86f) / 0.1f, 0, 1));
        }
        // Below 0.01 the awakened glow counts as gone, and the vein colour drops to none.
        if (awake > 0.01f && stage == AscensionStage.DEITY) {
            return CosmicRift.color(1.0f, 0.72f, 0.22f, VEINS_AWAKENED * awake);
        }
        if (awake > 0.01f && stage == AscensionStage.CREATIVITY) {
            return CosmicRift.color(0.80f, 0.94f, 1.0f, 0.24f * awake);
        }
        return 0;
    }

    /** One frame of the body's motion. */
    record Motion(float spread, float vigor, float flap, float bank, float tuck, float lean,
                  float beat, float awake, float room, boolean cloaked) {
        /** Not cloaked. */
        Motion(float spread, float vigor, float flap, float bank, float tuck, float lean, float beat,
               float awake, float room) {
            // Only the cloak flag is added, and it is always false here.
            this(spread, vigor, flap, bank, tuck, lean, beat, awake, room, false);
        }

        Motion(float spread, float vigor, float flap, float bank, float tuck, float lean) {
            // Beat 0 makes forms() fall back to the age-based beat, and room 1 means fully open
            // air.
            this(spread, vigor, flap, bank, tuck, lean, 0f, 0f, 1f, false);
        }
    }

    /**
     * Draws the form for one frame. During a stage rise the old form fades out while the
     * new one builds up.
     */
    static void forms(DivineForms.Pens w, DivineForms.Body p, AscensionStage stage, AscensionStage target,
                      boolean raised, float raising, float t, float strength, Motion motion,
                      boolean twilight, float epiphany, int seed) {
        // A Motion built without a beat carries 0. It then falls back to age times 0.21, the
        // slowest flap rate used in render().
        float beat = motion.beat() == 0f ? t * 0.21f : motion.beat();
        if (raised && target != stage) {
            // The old form's weight is taken from the 0.55..0.92 span of the rise, while the new
            // form uses 0.15..0.92, so the two overlap while one gives way to the other.
            float old = 1f - DivineForms.piece(raising, 0.55f, 0.92f);
            if (stage != AscensionStage.MORTAL && old > 0f) {
                DivineForms.draw(w, p, stage, new DivineForms.Look(t, old, 1f,
                        0f, 0f, 0f, 0f, 0f, 0f, false, 0f, seed, beat, 0f,
                        motion.room(), motion.cloaked()));
            }
            float build = DivineForms.piece(raising, 0.15f, 0.92f);
            // The new form's strength grows from 1.0 to 1.5 across the rise. Its wings use the
            // smoothed spread with a full flap.
            DivineForms.draw(w, p, target, new DivineForms.Look(t, 1f + 0.5f * raising, build,
                    motion.spread(), 0f, 1f, 0f, 0f, 0f, false, 0f, seed, beat, 0f,
                    motion.room(), motion.cloaked()));
            return;
        }
        DivineForms.draw(w, p, stage,
                new DivineForms.Look(t, strength, 1f,
                        motion.spread(), motion.vigor(), motion.flap(), motion.bank(), motion.tuck(), motion.lean(),
                        twilight, epiphany, seed, beat, motion.awake(),
                        motion.room(), motion.cloaked()));
    }

    /**
     * How strong this player's radiance is right now, 0 (settled) to 1 (just begun); it
     * fades over {@link #EPIPHANY_TICKS}.
     */
    static float epiphany(Player player, float partialTick) {
        State state = STATES.get(player.getId());
        if (state == null) {
            return 0f;
        }
        double now = player.level().getGameTime() + partialTick;
        // Before the radiance begins there is no light yet, exactly as in render().
        if (now < state.epiphanyAt) {
            return 0f;
        }
        return (float) Mth.clamp(1.0 - (now - state.epiphanyAt) / EPIPHANY_TICKS, 0.0, 1.0);
    }

    /** Progress of this player's reawakening rise (0 to 1), or -1 when not rising. */
    static float rising(Player player, float partialTick) {
        State state = STATES.get(player.getId());
        if (state == null) {
            return -1f;
        }
        double since = player.level().getGameTime() + partialTick - state.awakeAt;
        // The result is valid only in the first RISE_TICKS after a reawakening. The default
        // awakeAt of -1e9 makes since huge, so a player who never reawakened reads -1.
        return since >= 0 && since < RISE_TICKS ? (float) (since / RISE_TICKS) : -1f;
    }

    /** You fly by your local abilities; another player by the synced divine-flying attachment. */
    private static boolean flying(AbstractClientPlayer player) {
        Minecraft mc = Minecraft.getInstance();
        // For the local player the client's own abilities are current, while other players only
        // have the synced attachment.
        return player == mc.player ? player.getAbilities().flying : player.getData(ModAttachments.DIVINE_FLYING.get());
    }

    /**
     * How much free space the wings have to open into, 0 (blocked) or 1 (open), by probing
     * block collision shapes at a few points above, beside and behind the player. Sampled
     * once per game tick and cached on the state.
     */
    private static float room(AbstractClientPlayer player, State state, float partialTick) {
        long tick = player.level().getGameTime();
        // Several draws in one tick, such as extra passes, reuse one probe result. The initial
        // Long.MIN_VALUE forces the first call to sample.
        if (tick == state.roomAt) {
            return state.roomGoal;
        }
        state.roomAt = tick;
        AscensionStage stage = AscensionState.getStage(player);
        // Mortals have no wings to fold, so they always count as open.
        if (stage == AscensionStage.MORTAL) {
            state.roomGoal = 1f;
            return 1f;
        }
        Level level = player.level();
        double s = Math.max(1.0, player.getScale());
        Vec3 torso = player.getEyePosition(partialTick);
        double yaw = Math.toRadians(player.yBodyRot);
        Vec3 side = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));   // the body's right
        Vec3 back = new Vec3(Math.sin(yaw), 0, -Math.cos(yaw));    // straight behind
        Vec3 center = torso.add(back.scale(0.25 * s));
        Vec3[] probes = new Vec3[] {
                center.add(0, 0.75 * s, 0),                        // overhead
                center.add(side.scale(0.80 * s)),                  // right
                center.subtract(side.scale(0.80 * s)),             // left
                center.add(0, 0.55 * s, 0).add(side.scale(0.55 * s)),
                center.add(0, 0.55 * s, 0).subtract(side.scale(0.55 * s)) };
        float goal = 1f;
        for (Vec3 at : probes) {
            BlockPos pos = BlockPos.containing(at);
            // Probes in unloaded chunks are skipped and count as open air.
            if (!level.isLoaded(pos)) {
                continue;
            }
            VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
            if (!shape.isEmpty()) {
                // Collision boxes are block-local, so the probe is shifted into the block's own
                // coordinates. The 0.05 inflation catches probes just outside a thin shape.
                Vec3 local = at.subtract(pos.getX(), pos.getY(), pos.getZ());
                for (AABB box : shape.toAabbs()) {
                    if (box.inflate(0.05).contains(local)) {
                        goal = 0f;
                        break;
                    }
                }
                // One blocked probe is enough to fold the wings, so the remaining probes are not
                // checked.
                if (goal == 0f) {
                    break;
                }
            }
        }
        state.roomGoal = goal;
        return goal;
    }

    /** Exponential approach: deterministic, tick-rate independent. */
    private static float approach(float value, float goal, float dt, float rate) {
        // Exponential smoothing. Each call closes the fraction 1 - e^(-dt*rate) of the gap, so the
        // result depends on elapsed ticks, not frame count. For example, rate 0.12 over one tick
        // closes about 11% of the gap, and two half-tick frames land on the same value. A dt of 0
        // leaves the value unchanged.
        return value + (goal - value) * (1f - (float) Math.exp(-dt * rate));
    }

    /** Starts a player's radiance at the given time. */
    public static void reveal(int entityId, double at) {
        // A negative id is ignored and creates no entry.
        if (entityId < 0) {
            return;
        }
        State state = STATES.computeIfAbsent(entityId, id -> new State());
        state.epiphanyAt = at;
        // Marking the entry as drawn now keeps a reveal for a player not yet drawn from expiring
        // before it shows.
        state.touched = frame;
    }

    /** Fetches a player's state, starting a radiance when their stage rose. */
    private static State state(AbstractClientPlayer player, AscensionStage stage, double now) {
        State state = STATES.computeIfAbsent(player.getId(), id -> new State());
        // A lastStage of -1 means first sight, which never counts as a rise. Only a higher stage
        // id starts the radiance, so a drop does not.
        if (state.lastStage >= 0 && stage.id() > state.lastStage) {
            state.epiphanyAt = now;
            // The wings never restart from fully folded on a rise. They begin at least 15% open
            // and keep any larger spread.
            state.spread = Math.max(state.spread, 0.15f); // the wings snap out at the rise
        }
        state.lastStage = stage.id();
        state.touched = frame;
        return state;
    }

    static void tick() {
        frame += 1;
        // Players that are no longer drawn leave stale entries; clean them only every so often.
        if ((frame & 63) == 0) {
            // Entries expire 200 frames after their last draw. Since the sweep runs only every 64
            // frames, a stale entry lives between 200 and about 263 frames.
            STATES.values().removeIf(s -> frame - s.touched > 200);
        }
    }

    /**
     * Whether this draw sits at the player's world position relative to the camera, as
     * opposed to a GUI preview.
     */
    private static boolean inWorld(PoseStack pose, AbstractClientPlayer player, float partialTick, Vec3 camera) {
        // This model-space point is compared with the player's feet relative to the camera. A
        // world draw puts the two together, while a GUI preview lands far from them.
        Vector3f here = pose.last().pose().transformPosition(new Vector3f(0f, 1.501f, 0f));
        Vec3 there = player.getPosition(partialTick).subtract(camera);
        double dx = here.x() - there.x, dy = here.y() - there.y, dz = here.z() - there.z;
        // The 2.5-block tolerance grows with scale, but never shrinks below 2.5 for small players.
        double reach = 2.5 * Math.max(1.0, player.getScale());
        return dx * dx + dy * dy + dz * dz < reach * reach;
    }

    /** Whether the current projection is orthographic, as in GUI rendering. */
    private static boolean inGui() {
        // An orthographic projection has 0 in m23, while a perspective projection has -1 there, so
        // a near-zero value marks a flat GUI draw.
        return Math.abs(RenderSystem.getProjectionMatrix().m23()) < 0.0001f;
    }
}
