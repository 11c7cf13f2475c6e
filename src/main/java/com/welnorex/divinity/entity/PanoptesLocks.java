/*
 * The boss owns one instance and calls tick every server tick with the fighters, the current act,
 * the game time and whether a lock may run. Oculi are tracked by entity id in a list and resolved
 * through the level on each use, so despawned or removed eyes drop out on their own. Each gaze
 * eye's beam lives in the boss's hazard set as an EYE_BEAM tagged with the eye's id in m0. That
 * tag lets a shut eye, an aiming eye and clear find or remove its beam. A key ends either broken,
 * which waits for a fresh arm call and requests an opening, or timed out, which re-arms itself.
 */
package com.welnorex.divinity.entity;

import com.welnorex.divinity.entity.archetype.Archetypes;
import com.welnorex.divinity.registry.ModEntities;
import com.welnorex.divinity.registry.ModSoundsThrone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Runs the boss's lock phases. Breaking a lock asks the boss for an opening;
 * running out of time fades it and arms the next one.
 *
 * One key runs at a time, chosen by {@link #begin} from the act and the
 * rotation: eyes (gazing oculi that fire beams at the fighters), vertices
 * (four oculi riding the corners of a shape rotated in four dimensions), or
 * suns (a summoned wave that must be killed while stars rain down).
 */
final class PanoptesLocks {
    /**
     * Values for key; KEY_NONE means idle, which is what active reports.
     */
    static final int KEY_NONE = 0;
    static final int KEY_EYES = 1;
    static final int KEY_VERTICES = 2;
    static final int KEY_SUNS = 3;

    private final PanoptesEntity boss;
    private int key = KEY_NONE;
    /**
     * Long.MAX_VALUE means disarmed, so no key begins until arm supplies a time.
     */
    private long armedAt = Long.MAX_VALUE;
    /**
     * Game time the current key began; now minus this is the clock for every orbit and vertex
     * rotation.
     */
    private long started;
    private long deadline;
    private int rotation;
    /**
     * Random angle chosen per key, offsetting the gaze ring and the first and third vertex
     * rotations.
     */
    private double phase;
    private final List<Integer> oculi = new ArrayList<>();
    /**
     * Per eye id, the game time of its next beam; Long.MAX_VALUE parks an eye while its beam is
     * alive.
     */
    private final Map<Integer, Long> nextAim = new HashMap<>();
    private long waveCheckFrom = Long.MAX_VALUE;
    private int waveSize;
    private long nextVolley = Long.MAX_VALUE;

    PanoptesLocks(PanoptesEntity boss) {
        this.boss = boss;
    }

    boolean active() {
        return key != KEY_NONE;
    }

    /** Schedules the next key to begin at {@code when}. */
    void arm(long when) {
        armedAt = when;
    }

    /** Fade the oculi out and put the field back to rest; without {@code fade} they are discarded at once. */
    void clear(ServerLevel level, boolean fade) {
        // Eyes already fading are skipped so they are not set to fade again; they stay in the
        // list, and tickOculi sinks them and discards them later.
        for (Integer id : oculi) {
            if (level.getEntity(id) instanceof PanoptesOculusEntity eye) {
                if (fade && eye.state() != PanoptesOculusEntity.STATE_FADE) {
                    eye.setState(PanoptesOculusEntity.STATE_FADE);
                } else if (!fade) {
                    eye.discard();
                }
            }
        }
        // Only immediate discard empties the list; fading eyes remain tracked until tickOculi
        // drops them.
        if (!fade) {
            oculi.clear();
        }
        nextAim.clear();
        // Every eye beam goes at once, even when the eyes themselves are only fading.
        boss.hazards().removeKind(PanoptesHazard.EYE_BEAM);
        key = KEY_NONE;
        waveCheckFrom = Long.MAX_VALUE;
        nextVolley = Long.MAX_VALUE;
    }

    void tick(ServerLevel level, List<ServerPlayer> fighters, int act, long now, boolean open) {
        // Runs before the open and fighter checks so eyes keep moving and fading while the field
        // is closed or empty.
        tickOculi(level, fighters, act, now);
        if (!open || fighters.isEmpty()) {
            return;
        }
        if (key == KEY_NONE) {
            if (now >= armedAt) {
                begin(level, fighters, act, now);
            }
            return;
        }
        // Eyes and vertices break once every eye is shut; suns break when tickSuns finds the wave
        // dead.
        boolean broken = switch (key) {
            case KEY_EYES -> allShut();
            case KEY_VERTICES -> allShut();
            case KEY_SUNS -> tickSuns(level, fighters, act, now);
            default -> false;
        };
        if (broken) {
            if (key == KEY_VERTICES) {
                Vec3 c = boss.core();
                boss.playThrone(ModSoundsThrone.VERTEX_SYNC, c.x, c.y, c.z, 10f, 1f);
            }
            clear(level, true);
            // After a break nothing begins until the boss calls arm again.
            armedAt = Long.MAX_VALUE;
            boss.requestOpening(level, now);
        } else if (now >= deadline) {
            clear(level, true);
            armedAt = now + 100; // five seconds before the next key begins
        }
    }

    private void begin(ServerLevel level, List<ServerPlayer> fighters, int act, long now) {
        // Acts 0 to 2 have a fixed key; from act 3 the key cycles by rotation: eyes, then
        // vertices, then suns, then eyes again. rotation only advances in that branch.
        int pick = switch (act) {
            case 0 -> KEY_EYES;
            case 1 -> KEY_VERTICES;
            case 2 -> KEY_SUNS;
            default -> switch (rotation++ % 3) {
                case 0 -> KEY_EYES;
                case 1 -> KEY_VERTICES;
                default -> KEY_SUNS;
            };
        };
        key = pick;
        started = now;
        phase = level.random.nextDouble() * Math.PI * 2.0;
        // Forget oculi that no longer exist.
        oculi.removeIf(id -> !(level.getEntity(id) instanceof PanoptesOculusEntity eye) || eye.isRemoved());
        Vec3 c = boss.core();
        switch (pick) {
            case KEY_EYES -> {
                // For example, act 3 with three fighters opens 5 gaze eyes; act 0 alone opens 3.
                int count = 3 + (act >= 3 ? 1 : 0) + (fighters.size() >= 3 ? 1 : 0);
                spawnOculi(level, PanoptesOculusEntity.KIND_FACE, count, now); // gaze eyes
                deadline = now + 700; // thirty five seconds to close them all
            }
            case KEY_VERTICES -> {
                spawnOculi(level, PanoptesOculusEntity.KIND_VERTEX, 4, now); // vertex eyes
                deadline = now + 800; // forty seconds to close them all
            }
            default -> {
                int alive = Archetypes.countAlive(level, boss.fightBox().inflate(16.0), boss.getUUID());
                // The wave is capped so live archetypes stay at six or fewer. Two fighters in act
                // 2 want 4; with 3 already alive only 3 spawn, and with 6 or more alive none do.
                // Any of them must still die to break the key.
                int want = (act >= 3 ? 2 : 3) + Math.max(0, fighters.size() - 1);
                waveSize = Math.max(0, Math.min(want, 6 - alive));
                if (waveSize > 0) {
                    PanoptesAttacks.summonWave(boss, level, waveSize, now);
                }
                waveCheckFrom = now + 70; // the wave is not counted before this
                // Stars first fall 50 ticks in, before the wave may be counted; the key times out
                // after 1000 ticks.
                nextVolley = now + 50;
                deadline = now + 1000;
            }
        }
        // Vertices open at a lower pitch than the other keys.
        boss.playThrone(ModSoundsThrone.OCULUS_OPEN, c.x, c.y, c.z, 8f, pick == KEY_VERTICES ? 0.8f : 1f);
    }

    private void spawnOculi(ServerLevel level, int kind, int n, long now) {
        Vec3 c = boss.core();
        for (int i = 0; i < n; i++) {
            PanoptesOculusEntity eye = ModEntities.PANOPTES_OCULUS.get().create(level);
            // A failed create skips that index, so fewer eyes than n may exist and their indices
            // can have gaps.
            if (eye == null) {
                continue;
            }
            eye.driveTo(c);
            eye.setup(boss, kind, i);
            level.addFreshEntity(eye);
            oculi.add(eye.getId());
            // Stagger each eye's first aim.
            nextAim.put(eye.getId(), now + 30 + 30 + i * 25);
        }
    }

    /** True once every live oculus is closed (3) or dying (4). */
    private boolean allShut() {
        // An empty list never breaks a key, so a key whose spawns all failed can only end at its
        // deadline.
        if (oculi.isEmpty()) {
            return false;
        }
        for (Integer id : oculi) {
            // Ids that no longer resolve to an oculus are skipped and so count as shut.
            if (boss.level().getEntity(id) instanceof PanoptesOculusEntity eye
                    && eye.state() != PanoptesOculusEntity.STATE_FADE && eye.state() != PanoptesOculusEntity.STATE_SHUT) {
                return false;
            }
        }
        return true;
    }

    /**
     * The point an eye should hold at this moment; count spreads gaze eyes evenly round the ring.
     */
    private Vec3 station(PanoptesOculusEntity eye, int count, long now) {
        int i = eye.index();
        double t = (now - started);
        if (eye.kind() == PanoptesOculusEntity.KIND_VERTEX) {
            return vertex(i, t);
        }
        // Gaze eyes circle the home at mixed radii and heights, alternating direction.
        double dir = (i & 1) == 0 ? 1.0 : -1.0;
        // With four eyes, eye 1 starts a quarter turn past phase and turns the other way at 0.0065
        // rad per tick, about one lap in 967 ticks.
        double a = phase + i * Math.PI * 2.0 / Math.max(1, count) + dir * t * 0.0065;
        // i*7%3 cycles 0, 1, 2, 0 for eyes 0 to 3, giving radii 19, 24.5, 30 and 19.
        double radius = 19.0 + (i * 7 % 3) * 5.5;
        Vec3 home = boss.home();
        // i*11%4 cycles 0, 3, 2, 1, giving heights 8, 26, 20 and 14 above the floor, each bobbing
        // by up to 2 blocks.
        double y = boss.floorY() + 8.0 + (i * 11 % 4) * 6.0 + Math.sin(t * 0.04 + i) * 2.0;
        return new Vec3(home.x + Math.sin(a) * radius, y, home.z - Math.cos(a) * radius);
    }

    /** One vertex of a shape rotated in four dimensions, projected into the hall. */
    private Vec3 vertex(int i, double t) {
        double[][] c = {
                {1, 1, 1, -1},
                {-1, -1, 1, 1},
                {-1, 1, -1, 1},
                {1, -1, -1, -1}
        };
        // i & 3 keeps any index on one of the four rows.
        double[] v = c[i & 3].clone();
        double a = t * 0.0085 + phase;
        double b = t * 0.0052;
        double g = t * 0.0037 + phase * 0.5;
        // Rotates in the x–w plane by a, then the y–z plane by b, then the already rotated x and z
        // by g; w is kept only for the projection.
        double x = v[0] * Math.cos(a) - v[3] * Math.sin(a);
        double w = v[0] * Math.sin(a) + v[3] * Math.cos(a);
        double y = v[1] * Math.cos(b) - v[2] * Math.sin(b);
        double z = v[1] * Math.sin(b) + v[2] * Math.cos(b);
        double x2 = x * Math.cos(g) - z * Math.sin(g);
        double z2 = x * Math.sin(g) + z * Math.cos(g);
        // The x–w rotation keeps x²+w²=2, so w stays within ±1.414 and scale within about 0.68 to
        // 1.89; the divisor never reaches zero.
        double scale = 3.0 / (3.0 - w); // perspective projection along w
        Vec3 home = boss.home();
        // The projected shape is stretched 11 blocks across and 6.5 high, centred 18 above the
        // floor.
        return new Vec3(home.x + x2 * scale * 11.0, boss.floorY() + 18.0 + y * scale * 6.5, home.z + z2 * scale * 11.0);
    }

    // ── Per-eye behaviour ──────────────────────────────────────────────────

    private void tickOculi(ServerLevel level, List<ServerPlayer> fighters, int act, long now) {
        if (oculi.isEmpty()) {
            return;
        }
        Vec3 core = boss.core();
        // Fading eyes still count here, so the gaze ring keeps its spacing while old eyes sink
        // away.
        int count = 0;
        for (Integer id : oculi) {
            if (level.getEntity(id) instanceof PanoptesOculusEntity) {
                count++;
            }
        }
        // Ids are collected and removed after the loop, since removing from oculi while iterating
        // it would throw.
        List<Integer> gone = new ArrayList<>();
        for (Integer id : oculi) {
            if (!(level.getEntity(id) instanceof PanoptesOculusEntity eye) || eye.isRemoved()) {
                gone.add(id);
                continue;
            }
            int state = eye.state();
            float age = eye.stateAge(0);
            Vec3 at = station(eye, count, now);
            switch (state) {
                case PanoptesOculusEntity.STATE_EMERGE -> {
                    // Emerging from the core.
                    float k = Mth.clamp(age / PanoptesOculusEntity.EMERGE_TICKS, 0f, 1f);
                    // Smoothstep easing, so the eye leaves the core and reaches its station
                    // gently.
                    float s = k * k * (3f - 2f * k);
                    eye.driveTo(core.lerp(at, s));
                    // Looks outward along the core-to-station line while emerging.
                    eye.lookAt(at.add(at.subtract(core)));
                    if (age >= PanoptesOculusEntity.EMERGE_TICKS) {
                        eye.setState(PanoptesOculusEntity.STATE_WATCH);
                    }
                }
                case PanoptesOculusEntity.STATE_SHUT -> {
                    // Closed.
                    Vec3 here = eye.centre();
                    // A shut eye drifts 5% per tick toward its station and slightly toward the
                    // core.
                    eye.driveTo(here.lerp(at, 0.05).lerp(core, 0.002));
                    long reopen = eye.reopenAt();
                    if (eye.kind() == PanoptesOculusEntity.KIND_VERTEX) {
                        // Zero means no reopen scheduled yet, so the first shut tick schedules
                        // one. A vertex eye reopens only while another eye is still open. If all
                        // are shut together they stay shut, and tick then breaks the key.
                        if (reopen == 0L) {
                            eye.setReopenAt(now + (act >= 3 ? 50 : 60)); // two and a half to three seconds shut before it reopens
                        } else if (now >= reopen && !allShut()) {
                            eye.setState(PanoptesOculusEntity.STATE_WATCH);
                            Vec3 c = eye.centre();
                            boss.playThrone(ModSoundsThrone.OCULUS_OPEN, c.x, c.y, c.z, 3f, 1.4f);
                        }
                    }
                    // Any beam it had is put out.
                    boss.hazards().removeBeamsOf(id);
                }
                case PanoptesOculusEntity.STATE_FADE -> {
                    // Dying: sinks back into the core.
                    float k = Mth.clamp(age / PanoptesOculusEntity.FADE_TICKS, 0f, 1f);
                    // The pull toward the core grows from 12% to 42% per tick over the fade.
                    eye.driveTo(eye.centre().lerp(core, 0.12 + 0.3 * k));
                    if (age >= PanoptesOculusEntity.FADE_TICKS) {
                        eye.discard();
                        gone.add(id);
                    }
                }
                default -> {
                    // Watching and aiming eyes both drift 25% per tick toward their station, but
                    // only a watching eye turns to the nearest fighter, so an aiming eye holds its
                    // gaze.
                    eye.driveTo(eye.centre().lerp(at, 0.25));
                    ServerPlayer watched = nearest(eye, fighters);
                    if (watched != null && state == PanoptesOculusEntity.STATE_WATCH) {
                        eye.lookAt(watched.getEyePosition());
                    }
                    if (eye.kind() == PanoptesOculusEntity.KIND_FACE) {
                        tickGaze(level, eye, fighters, act, now);
                    }
                }
            }
        }
        oculi.removeAll(gone);
    }

    /**
     * Returns null for an empty list; on equal distance the earlier fighter wins.
     */
    private static ServerPlayer nearest(Entity from, List<ServerPlayer> fighters) {
        ServerPlayer best = null;
        double d = Double.MAX_VALUE;
        for (ServerPlayer p : fighters) {
            double dd = p.distanceToSqr(from);
            if (dd < d) {
                d = dd;
                best = p;
            }
        }
        return best;
    }

    private void tickGaze(ServerLevel level, PanoptesOculusEntity eye, List<ServerPlayer> fighters, int act, long now) {
        int id = eye.getId();
        if (eye.state() == PanoptesOculusEntity.STATE_AIM) {
            // Once its beam hazard is gone the eye watches again, and its next aim falls 55 to 89
            // ticks later in act 3 and on, or 75 to 109 before.
            if (!boss.hazards().hasBeamOf(id)) {
                eye.setState(PanoptesOculusEntity.STATE_WATCH);
                nextAim.put(id, now + (act >= 3 ? 55 : 75) + level.random.nextInt(35));
            }
            return;
        }
        long at = nextAim.getOrDefault(id, now + 60);
        if (now < at || fighters.isEmpty()) {
            return;
        }
        // The target is a random fighter, not the one the eye is watching.
        ServerPlayer target = fighters.get(level.random.nextInt(fighters.size()));
        // Target out of range (96 blocks): try again soon.
        if (target.distanceToSqr(eye) > 9216.0) {
            nextAim.put(id, now + 20);
            return;
        }
        eye.setState(PanoptesOculusEntity.STATE_AIM);
        // The beam hazard lasts 46 ticks; the eye stays in aim until it is gone.
        PanoptesHazard beam = boss.hazards().add(PanoptesHazard.EYE_BEAM, now, 46);
        // Aim from the eye's mouth at the centre of the target's body.
        Vec3 from = eye.centre();
        Vec3 aim = target.getBoundingBox().getCenter();
        beam.at(aim.x, aim.y, aim.z)
                .param(0, 22.0)
                .param(1, 34.0)
                .param(2, 6.0)
                .param(3, 1.3)
                .param(4, from.x).param(5, from.y).param(6, from.z);
        beam.target = target.getId();
        // m0 ties the beam to this eye, for hasBeamOf and removeBeamsOf.
        beam.m0 = id;
        boss.hazards().markDirty();
        boss.playThrone(ModSoundsThrone.OCULUS_CHARGE, from.x, from.y, from.z, 3f, 1.2f);
        nextAim.put(id, Long.MAX_VALUE); // parked until the beam is gone and the eye watches again
    }

    private boolean tickSuns(ServerLevel level, List<ServerPlayer> fighters, int act, long now) {
        if (now >= nextVolley) {
            // One star per fighter, at least 1 and at most 3, plus one from act 3 on: four
            // fighters in act 3 give 4.
            int count = Math.min(3, Math.max(1, fighters.size())) + (act >= 3 ? 1 : 0);
            PanoptesAttacks.launchStars(boss, level, fighters, count, now);
            // Next volley 110 to 139 ticks later before act 3, 90 to 119 after.
            nextVolley = now + (act >= 3 ? 90 : 110) + level.random.nextInt(30);
        }
        // The wave is counted only every tenth tick once the check window opens; the key breaks
        // when no archetypes other than the boss remain in the widened fight box.
        if (now < waveCheckFrom || now % 10 != 0) {
            return false;
        }
        return Archetypes.countAlive(level, boss.fightBox().inflate(16.0), boss.getUUID()) == 0;
    }
}
