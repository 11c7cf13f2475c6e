/*
 * Keeps the client's static presentation state for the Panoptes fight. Server packets arrive
 * through two handlers. handleHazards stores hazard lists per boss id and flattens them.
 * handleScreen starts fade, flash, shake, darkness, dawn and fight timers, measured on the client
 * level clock. Each client tick re-picks the boss to present, decays flash and shake, clears the
 * fight state on death or after a short absence, eases the sky weight and drives the arena ambient
 * loop. The camera event turns the shake value into angle offsets.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.PanoptesEntity;
import com.welnorex.divinity.entity.PanoptesHazard;
import com.welnorex.divinity.entity.PanoptesScreen;
import com.welnorex.divinity.network.PanoptesHazardsPayload;
import com.welnorex.divinity.network.PanoptesScreenPayload;
import com.welnorex.divinity.registry.ModSoundsThrone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/** Client-side presentation state for the Panoptes fight, fed by server packets. */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class PanoptesClient {

    /**
     * Hazard lists keyed by boss entity id. Each payload replaces that boss's whole list, so
     * several bosses' hazards can coexist.
     */
    private static final Map<Integer, List<PanoptesHazard>> HAZARDS = new HashMap<>();
    /**
     * Flattened union of all lists in HAZARDS. Every rebuild assigns a fresh list rather than
     * editing this one.
     */
    private static List<PanoptesHazard> hazards = new ArrayList<>();
    /**
     * Sky takeover weight in 0..1, eased each tick. skyWeightO holds the previous tick's value so
     * skyWeight(pt) can interpolate between ticks.
     */
    static float skyWeight;
    private static float skyWeightO;
    /** Consecutive ticks with no fight in sight; a short grace before the fight state clears. */
    private static int noFightTicks;
    /** Client game time of the last positive fight screen ping, or -1. */
    private static long lastPing = -1;
    /** Nearest loaded Panoptes entity, refreshed every client tick. */
    private static PanoptesEntity cachedBoss;

    static boolean fight;
    /**
     * Start fields use -1 for "not running" and otherwise hold a client game time. The paired tick
     * fields are durations in ticks.
     */
    static long fadeStart = -1;
    static int fadeTicks;
    static float flash;
    static float shake;
    static int shakeTicks;
    static long darkStart = -1;
    static int darkTicks;
    static long dawnStart = -1;
    static int dawnTicks;
    private static Loop arenaLoop;

    /**
     * Non-positional looping ambient sound whose volume moves 5% of the gap toward target each
     * tick. For example, target 0.75 from 0.001 gives about 0.038 after one tick.
     */
    private static final class Loop extends AbstractTickableSoundInstance {
        float target;

        Loop(SoundEvent sound) {
            super(sound, SoundSource.AMBIENT, RandomSource.create());
            this.looping = true;
            this.delay = 0;
            // Starts nearly silent, and canStartSilent returns true, so the engine still plays it
            // and the volume can fade in from here.
            this.volume = 0.001f;
            this.relative = true;
            this.attenuation = SoundInstance.Attenuation.NONE;
        }

        @Override
        public void tick() {
            volume += (target - volume) * 0.05f;
            // Stops itself only once both the target and the eased volume are below 0.01, so a
            // fade-out finishes before the instance ends.
            if (target <= 0.01f && volume < 0.01f) stop();
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }
    }

    private PanoptesClient() {}

    /** The client level's clock (0 outside a level). */
    static long now() {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? 0 : level.getGameTime();
    }

    public static void handleHazards(PanoptesHazardsPayload payload) {
        // An empty list means that boss has no hazards left, so its entry is removed instead of
        // stored empty.
        if (payload.hazards().isEmpty()) {
            HAZARDS.remove(payload.bossId());
        } else {
            HAZARDS.put(payload.bossId(), new ArrayList<>(payload.hazards()));
        }
        rebuildHazards();
    }

    private static void rebuildHazards() {
        List<PanoptesHazard> all = new ArrayList<>();
        for (List<PanoptesHazard> list : HAZARDS.values()) all.addAll(list);
        hazards = all;
    }

    public static void handleScreen(PanoptesScreenPayload p) {
        long t = now();
        int param = p.param();
        float value = p.value();
        switch (p.kind()) {
            // fade
            case PanoptesScreen.FADE -> {
                fadeStart = t;
                // Duration is clamped to at least one tick.
                fadeTicks = Math.max(1, param);
            }
            // flash
            case PanoptesScreen.FLASH -> flash = Math.max(flash, value <= 0f ? 1f : value);
            // shake
            case PanoptesScreen.SHAKE -> {
                shake = Math.max(shake, value);
                // shakeTicks is how long shake is held before onClientTick starts decaying it.
                // Both fields keep the stronger of the running and the new shake.
                shakeTicks = Math.max(shakeTicks, param);
            }
            // darkness
            case PanoptesScreen.DARK -> {
                // For darkness, param only selects start versus end. The duration travels in value
                // and is truncated, so 40.7 gives 40 ticks.
                if (param != 0) {
                    darkStart = t;
                    darkTicks = (int) Math.max(1f, value);
                } else if (darkStart >= 0) { // param 0 ends a running darkness early
                    // Lets the darkness run at most 12 more ticks. With darkStart 100, now 110 and
                    // darkTicks 200, darkTicks becomes 22, ending at 122.
                    darkTicks = (int) Math.min(darkTicks, t - darkStart + 12);
                }
            }
            // fight on/off
            case PanoptesScreen.FIGHT -> {
                // value carries the declaring boss id.
                int broadcaster = (int) value;
                if (param != 0) {
                    fight = true;
                    lastPing = t;
                } else {
                    PanoptesEntity held = fightBoss();
                    // If a boss other than the presented one sends all-clear, only its hazards are
                    // dropped and the current fight stays on. The break leaves the switch.
                    if (broadcaster > 0 && held != null && held.getId() != broadcaster) {
                        // Another boss declared all-clear: drop only that boss's hazards.
                        HAZARDS.remove(broadcaster);
                        rebuildHazards();
                        break;
                    }
                    fight = false;
                    lastPing = -1;
                    clearFight();
                }
            }
            // dawn
            case PanoptesScreen.DAWN -> {
                dawnStart = t;
                dawnTicks = Math.max(1, param);
            }
            default -> {
            }
        }
    }

    /** Reset the per-fight overlay state. */
    static void clearFight() {
        HAZARDS.clear();
        hazards = new ArrayList<>();
        darkStart = -1;
    }

    static List<PanoptesHazard> hazards() { return hazards; }

    static boolean inside() {
        // True while a fight boss is loaded or a positive fight ping came within the last 50
        // ticks.
        return fightBoss() != null || (lastPing >= 0 && now() - lastPing < 50);
    }

    /** Real server-synced Panoptes entity, if currently loaded. */
    static PanoptesEntity boss() {
        PanoptesEntity boss = cachedBoss;
        Minecraft mc = Minecraft.getInstance();
        // Drops a cached entity that was removed or belongs to an earlier level, such as after a
        // dimension change.
        if (boss != null && (boss.isRemoved() || boss.level() != mc.level)) {
            cachedBoss = null;
            return null;
        }
        return boss;
    }

    private static PanoptesEntity findBoss() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.player == null) return null;
        PanoptesEntity best = null;
        double bestD = Double.MAX_VALUE;
        boolean bestAwake = false;
        // Compared against squared distances, so no square root is needed. The 128 blocks are
        // measured from the boss's home point, not its current position.
        double far = 128d * 128d; // presentation range cap
        for (Entity e : level.entitiesForRendering()) {
            if (!(e instanceof PanoptesEntity boss) || boss.isRemoved()) continue;
            double d = boss.home().distanceToSqr(mc.player.position());
            if (d > far) continue;
            // Pose 8 counts as active here even though awake() excludes it.
            boolean on = awake(boss) || boss.pose() == 8;
            // Prefer an active boss, then the nearest one.
            if (best == null || (on && !bestAwake) || (on == bestAwake && d < bestD)) {
                best = boss;
                bestD = d;
                bestAwake = on;
            }
        }
        return best;
    }

    static PanoptesEntity fightBoss() {
        PanoptesEntity boss = boss();
        return boss != null && (awake(boss) || boss.pose() == 8)
                ? boss
                : null;
    }

    private static boolean awake(PanoptesEntity boss) {
        int pose = boss.pose();
        return pose != 0
                && pose != 9
                && pose != 8;
    }

    static float skyWeight(float pt) {
        return Mth.lerp(pt, skyWeightO, skyWeight);
    }

    static float night(float pt) {
        PanoptesEntity boss = boss();
        if (boss == null) return 0f;
        int act = boss.act();
        // During pose 6 the night level blends between 0 and 1 by morph progress, where a form of
        // 3 or more counts as night. Previous form 2, form 3 and morph 0.5 give 0.5.
        if (boss.pose() == 6) {
            float m = boss.morph(pt);
            int prev = boss.previousForm();
            int form = boss.form();
            float from = prev >= 3 ? 1f : 0f;
            float to = form >= 3 ? 1f : 0f;
            return Mth.lerp(m, from, to);
        }
        return act >= 2
                && boss.pose() != 0
                && boss.pose() != 9
                ? 1f
                : 0f;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, the fight state, caches, timers and sky weight are reset so the
        // next world starts fresh.
        if (mc.level == null) {
            if (fight || !hazards.isEmpty()) {
                fight = false;
                clearFight();
            }
            arenaLoop = null;
            cachedBoss = null;
            lastPing = -1;
            fadeStart = -1;
            darkStart = -1;
            dawnStart = -1;
            skyWeightO = 0f;
            skyWeight = 0f;
            return;
        }

        // Refreshed before the pause check so the cached boss stays current while the game is
        // paused.
        cachedBoss = findBoss();

        // While paused, effect decay, the fight grace period and sky easing all freeze.
        if (mc.isPaused()) return;

        // Screen effects fade
        flash *= 0.86f;
        // Shake is held at full strength until shakeTicks runs out, then loses 15% per tick.
        if (shakeTicks > 0) shakeTicks--;
        else shake *= 0.85f;

        PanoptesEntity boss = fightBoss();
        LocalPlayer me = mc.player;
        boolean dead = me == null || me.isDeadOrDying();
        boolean inSight = boss != null || (lastPing >= 0 && now() - lastPing < 50);
        if (dead) {
            // A dead player drops the fight state immediately.
            if (fight || !hazards.isEmpty()) {
                fight = false;
                clearFight();
            }
            noFightTicks = 0;
        } else if (!inSight) {
            // Short grace before the fight state is cleared.
            if (++noFightTicks > 20 && (fight || !hazards.isEmpty())) {
                fight = false;
                clearFight();
            }
        } else {
            noFightTicks = 0;
        }

        // Sky takeover eases in while a fight is in sight or a dawn is playing.
        skyWeightO = skyWeight;
        // A dawn keeps the sky engaged for its duration plus 60 ticks.
        boolean dawning = dawnStart >= 0 && now() - dawnStart < dawnTicks + 60;
        float target = !dead && (inSight || dawning) ? 1f : 0f;
        // Eases in at 3% and out at 5% of the gap per tick, so from 0 toward 1 it reaches 0.03
        // after one tick. The snap below 0.002 lets it reach exactly zero.
        skyWeight += (target - skyWeight) * (target > skyWeight ? 0.03f : 0.05f);
        if (skyWeight < 0.002f) skyWeight = 0f;
        ambience(mc, inSight && !dead);
    }

    private static void ambience(Minecraft mc, boolean fighting) {
        arenaLoop = keep(mc, arenaLoop, ModSoundsThrone.AMBIENT_ARENA.get(), fighting ? 0.75f : 0f);
    }

    private static Loop keep(Minecraft mc, Loop loop, SoundEvent sound, float target) {
        // A loop still fading out is reused by raising its target, so it fades back in instead of
        // starting a second instance.
        if (loop != null && !loop.isStopped()) {
            loop.target = target;
            return loop;
        }
        // Nothing is started for a near-zero target. A null loop means no arena sound is playing.
        if (target <= 0.01f) return null;
        loop = new Loop(sound);
        loop.target = target;
        mc.getSoundManager().play(loop);
        return loop;
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        float s = shake;
        long now = now();
        if (s <= 0.01f) return;
        // Screen shake respects the player's screen-effect scale setting.
        float scale = Minecraft.getInstance().options.screenEffectScale().get().floatValue();
        // Game time is wrapped before conversion to float so the partial tick still adds precision
        // in long-running worlds.
        float t = (float) (now % 100000) + (float) event.getPartialTick();
        // The screen-effect setting is floored at 0.25, so shake never vanishes entirely. With
        // shake 1 and scale 1, a is 3, and pitch, yaw and roll swing by up to 1.8, 1.5 and 1.2
        // degrees.
        float a = s * 3.0f * Math.max(0.25f, scale);
        event.setPitch(event.getPitch() + Mth.sin(t * 5.1f) * a * 0.6f);
        event.setYaw(event.getYaw() + Mth.sin(t * 3.9f) * a * 0.5f);
        event.setRoll(event.getRoll() + Mth.sin(t * 6.4f) * a * 0.4f);
    }
}
